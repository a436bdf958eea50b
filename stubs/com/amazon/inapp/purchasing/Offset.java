/*
 * Stand-in for Amazon's in-app purchasing SDK, which is not served here: the called members only.
 */
package com.amazon.inapp.purchasing;

/** Where the next page of purchase updates starts. */
public class Offset {
  private final String position;

  public Offset(String position) {
    this.position = position;
  }

  @Override
  public String toString() {
    return position;
  }
}
