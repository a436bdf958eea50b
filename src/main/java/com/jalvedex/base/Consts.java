package com.jalvedex.base;

/** The Play store's in-app billing codes. */
public class Consts {
  /** Response codes 0 to 6; any other code is RESULT_ERROR. */
  public enum ResponseCode {
    RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
    RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

    public static ResponseCode valueOf(int index) {
      ResponseCode[] values = values();
      return index >= 0 && index < values.length ? values[index] : RESULT_ERROR;
    }
  }

  /** Purchase states 0 to 2; any other state is CANCELED. */
  public enum PurchaseState {
    PURCHASED, CANCELED, REFUNDED;

    public static PurchaseState valueOf(int index) {
      PurchaseState[] values = values();
      return index >= 0 && index < values.length ? values[index] : CANCELED;
    }
  }
}
