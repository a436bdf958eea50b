/*
 * Stand-in for Amazon's in-app purchasing SDK, which is not served here: the called members only.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.UUID;

/**
 * A plain, unpaid store on this device: it tells a registered observer that it is available,
 * answers a user id request, fails each purchase, and has no purchase updates. Answers reach the
 * observer on the main thread.
 */
public class PurchasingManager {
  private static final String USER_ID = "local-user";
  private static BasePurchasingObserver observer;

  private static void answer(Runnable answer) {
    new Handler(Looper.getMainLooper()).post(answer);
  }

  public static void registerObserver(BasePurchasingObserver o) {
    observer = o;
    answer(() -> o.onSdkAvailable(true));
  }

  public static String initiateGetUserIdRequest() {
    BasePurchasingObserver o = observer;
    String id = UUID.randomUUID().toString();
    answer(() -> o.onGetUserIdResponse(
        new GetUserIdResponse(id, GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID)));
    return id;
  }

  public static String initiatePurchaseRequest(String sku) {
    BasePurchasingObserver o = observer;
    String id = UUID.randomUUID().toString();
    answer(() -> o.onPurchaseResponse(
        new PurchaseResponse(id, PurchaseResponse.PurchaseRequestStatus.FAILED, null)));
    return id;
  }

  public static String initiatePurchaseUpdatesRequest(Offset offset) {
    BasePurchasingObserver o = observer;
    String id = UUID.randomUUID().toString();
    answer(() -> o.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id,
        PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, Collections.emptySet(),
        Collections.emptySet(), offset, false)));
    return id;
  }
}
