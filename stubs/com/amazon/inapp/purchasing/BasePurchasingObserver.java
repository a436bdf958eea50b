/*
 * Stand-in for Amazon's in-app purchasing SDK, which is not served here: the called members only.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

/** Takes the store's answers; each does nothing until overridden. */
public class BasePurchasingObserver {
  public BasePurchasingObserver(Context context) {
  }

  public void onSdkAvailable(boolean isSandboxMode) {
  }

  public void onGetUserIdResponse(GetUserIdResponse response) {
  }

  public void onItemDataResponse(ItemDataResponse response) {
  }

  public void onPurchaseResponse(PurchaseResponse response) {
  }

  public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
  }
}
