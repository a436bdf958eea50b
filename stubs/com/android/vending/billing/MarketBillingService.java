/*
 * Stand-in for the Play store's billing service, which is not rebuilt: an unpaid store. It
 * supports billing, answers a purchase request with a purchase page and a request id and then, as
 * nobody pays, broadcasts that the user canceled it. The start's runner hands it to bindService as
 * the store would.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MarketBillingService extends IMarketBillingService.Stub {
  private static final int RESULT_OK = 0;
  private static final int RESULT_USER_CANCELED = 1;

  private final Context context;
  private long lastRequestId = 0;

  public MarketBillingService(Context context) {
    this.context = context;
  }

  @Override
  public Bundle sendBillingRequest(Bundle request) {
    Bundle response = new Bundle();
    response.putInt("RESPONSE_CODE", RESULT_OK);
    if ("REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST"))) {
      long requestId = ++lastRequestId;
      Intent page = new Intent("com.android.vending.billing.PURCHASE")
          .putExtra("ITEM_ID", request.getString("ITEM_ID"));
      response.putParcelable("PURCHASE_INTENT",
          PendingIntent.getActivity(context, (int) requestId, page, PendingIntent.FLAG_IMMUTABLE));
      response.putLong("REQUEST_ID", requestId);
      context.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
          .setPackage(request.getString("PACKAGE_NAME"))
          .putExtra("request_id", requestId)
          .putExtra("response_code", RESULT_USER_CANCELED));
    }
    return response;
  }
}
