package com.jalvedex.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.jalvedex.base.Consts;
import com.jalvedex.utils.LogUtils;

/**
 * The store's answers, as BillingService hands them on. Its context is the activity that starts
 * the store's purchase page.
 */
public abstract class PurchaseObserver {
	private final Context mContext;

	public PurchaseObserver(Context context) {
		mContext = context;
	}

	public abstract void onBillingSupported(boolean supported, String type);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState,
			String itemId, String orderId, long purchaseTime);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	/** Starts the purchase page that the store returned. */
	void startBuyPageActivity(PendingIntent purchaseIntent) {
		try {
			purchaseIntent.send(mContext, 0, new Intent());
		} catch (PendingIntent.CanceledException e) {
			LogUtils.e("failed to start the purchase page: %s", e);
		}
	}
}
