/*
 * Stand-in for Amazon's in-app purchasing SDK, which is not served here: the called members only.
 */
package com.amazon.inapp.purchasing;

import java.util.Date;

public class SubscriptionPeriod {
  private final Date startDate;
  private final Date endDate;

  public SubscriptionPeriod(Date startDate, Date endDate) {
    this.startDate = startDate;
    this.endDate = endDate;
  }

  public Date getStartDate() {
    return startDate;
  }

  public Date getEndDate() {
    return endDate;
  }
}
