/*
 * Stand-in for the Play store's billing service interface (in-app billing version 2), which is the
 * store's and not served here. Only a binder within this process can be reached through it.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {
  Bundle sendBillingRequest(Bundle request) throws RemoteException;

  abstract class Stub extends Binder implements IMarketBillingService {
    private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IMarketBillingService asInterface(IBinder binder) {
      return binder == null ? null : (IMarketBillingService) binder.queryLocalInterface(DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
