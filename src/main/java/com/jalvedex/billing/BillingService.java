/*
 * Talks to the store's billing service over a bound binder. Each request is a BillingRequest that
 * fills a Bundle and, once the service is connected, sends it synchronously and passes the
 * response code to its own onResponse. send either runs a request at once or queues it; on the
 * first queued request it registers for the store's three broadcasts and binds. onServiceConnected
 * drains the queue in order. Purchase requests the store accepts are remembered by request id
 * until the matching RESPONSE_CODE broadcast arrives, and unbind undoes both the registration and
 * the binding.
 */
package com.jalvedex.billing;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.jalvedex.base.Consts.PurchaseState;
import com.jalvedex.base.Consts.ResponseCode;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The client of the Play store's billing service (in-app billing version 2). Requests made before
 * the service is connected wait for it. The store's answers go to the observer of the billing that
 * PPYBillingManager holds, and the signed purchases to its verifyPurchases.
 */
public class BillingService extends BroadcastReceiver implements ServiceConnection {
	private static final String ACTION = "com.android.vending.billing.";

	private final Context mContext;
	/**
	 * Null until onServiceConnected, and null again after a disconnect or unbind; send checks it
	 * to choose between running a request and queuing it.
	 */
	private IMarketBillingService mService;
	private final LinkedList<BillingRequest> mPending = new LinkedList<BillingRequest>();
	/** Purchase requests by the request id the store gave them. */
	private final HashMap<Long, RequestPurchase> mSent = new HashMap<Long, RequestPurchase>();
	/**
	 * mListening keeps the receiver from being registered, and the service from being bound, more
	 * than once. mBound is bindService's result, and send reports it for queued requests.
	 */
	private boolean mBound = false;
	private boolean mListening = false;

	public BillingService(Context context) {
		mContext = context;
	}

	abstract class BillingRequest {
		private final String mMethod;

		BillingRequest(String method) {
			mMethod = method;
		}

		/** Adds this request's own fields. */
		abstract void addParams(Bundle request);

		void onResponse(ResponseCode code, Bundle response) {
		}

		/**
		 * Every request carries the method, API version 2 and the package name before the subclass
		 * adds its fields. A RemoteException is logged and reported as false, and onResponse is
		 * not called, so the observer hears nothing for that request.
		 */
		boolean run() {
			Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", mMethod);
			request.putInt("API_VERSION", 2);
			request.putString("PACKAGE_NAME", mContext.getPackageName());
			addParams(request);
			try {
				Bundle response = mService.sendBillingRequest(request);
				onResponse(ResponseCode.valueOf(response.getInt("RESPONSE_CODE")), response);
				return true;
			} catch (RemoteException e) {
				LogUtils.w("billing request %s failed: %s", mMethod, e);
				return false;
			}
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		private final String mType;

		RequestPurchase(String productId, String type) {
			super("REQUEST_PURCHASE");
			mProductId = productId;
			mType = type;
		}

		@Override
		void addParams(Bundle request) {
			request.putString("ITEM_ID", mProductId);
			request.putString("ITEM_TYPE", mType);
		}

		@Override
		void onResponse(ResponseCode code, Bundle response) {
			// A refused request goes straight to the observer and is not kept in mSent.
			if (code != ResponseCode.RESULT_OK) {
				observer().onRequestPurchaseResponse(this, code);
				return;
			}
			// Kept until the RESPONSE_CODE broadcast with this REQUEST_ID arrives; meanwhile the
			// store's purchase page is started through the observer's context.
			mSent.put(response.getLong("REQUEST_ID"), this);
			observer().startBuyPageActivity((PendingIntent) response.getParcelable("PURCHASE_INTENT"));
		}

		@Override
		public String toString() {
			return "RequestPurchase " + mProductId;
		}
	}

	/** Named in the observer's callback; nothing requests a restore. */
	public static class RestoreTransactions {
	}

	/**
	 * Looks up the observer on each call, so PPYBillingManager.createBilling must have run first;
	 * otherwise getBilling returns null and this call throws NullPointerException.
	 */
	private static PurchaseObserver observer() {
		return PPYBillingManager.getBilling().getObserver();
	}

	public boolean checkBillingSupported(final String type) {
		return send(new BillingRequest("CHECK_BILLING_SUPPORTED") {
			@Override
			void addParams(Bundle request) {
				request.putString("ITEM_TYPE", type);
			}

			@Override
			void onResponse(ResponseCode code, Bundle response) {
				// Only RESULT_OK counts as supported; any other code, such as
				// RESULT_BILLING_UNAVAILABLE, reports false for that type.
				observer().onBillingSupported(code == ResponseCode.RESULT_OK, type);
			}
		});
	}

	public boolean requestPurchase(String itemId, String type) {
		return send(new RequestPurchase(itemId, type));
	}

	/**
	 * Returns true when the request ran and got a response. Otherwise it returns whether the bind
	 * succeeded, and requests queued after the first one report that same first bind's result.
	 */
	private boolean send(BillingRequest request) {
		if (mService != null) {
			return request.run();
		}
		mPending.add(request);
		if (!mListening) {
			IntentFilter filter = new IntentFilter(ACTION + "RESPONSE_CODE");
			filter.addAction(ACTION + "IN_APP_NOTIFY");
			filter.addAction(ACTION + "PURCHASE_STATE_CHANGED");
			mContext.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
			mListening = true;
			Intent bind = new Intent(ACTION + "MarketBillingService.BIND").setPackage("com.android.vending");
			mBound = mContext.bindService(bind, this, Context.BIND_AUTO_CREATE);
		}
		return mBound;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		// Runs queued requests in the order they arrived; a request that fails is logged and
		// dropped, not queued again.
		while (!mPending.isEmpty()) {
			mPending.removeFirst().run();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	/** The store's broadcasts. */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ((ACTION + "RESPONSE_CODE").equals(action)) {
			// The request leaves mSent here, so a second broadcast with the same id finds nothing
			// and is ignored, as are an unknown id and the default -1.
			RequestPurchase request = mSent.remove(intent.getLongExtra("request_id", -1));
			if (request != null) {
				observer().onRequestPurchaseResponse(request,
						ResponseCode.valueOf(intent.getIntExtra("response_code", -1)));
			}
		} else if ((ACTION + "IN_APP_NOTIFY").equals(action)) {
			final String notifyId = intent.getStringExtra("notification_id");
			// Each notification id gets its own GET_PURCHASE_INFORMATION request. It has no
			// onResponse, so its response is not read here; purchase data is handled in the
			// PURCHASE_STATE_CHANGED branch.
			send(new BillingRequest("GET_PURCHASE_INFORMATION") {
				@Override
				void addParams(Bundle request) {
					request.putLong("NONCE", new SecureRandom().nextLong());
					request.putStringArray("NOTIFY_IDS", new String[] { notifyId });
				}
			});
		} else if ((ACTION + "PURCHASE_STATE_CHANGED").equals(action)) {
			purchaseStateChanged(intent.getStringExtra("inapp_signed_data"),
					intent.getStringExtra("inapp_signature"));
		}
	}

	/** Hands the signed data on for verification, with the product ids of its orders. */
	private void purchaseStateChanged(String data, String signature) {
		ArrayList<String> ids = new ArrayList<String>();
		// Data that is not a JSON object gives an empty object, and a missing orders array skips
		// the loop. In both cases no state change is reported, but verifyPurchases still runs with
		// an empty id list.
		JSONArray orders = LangUtils.parseJsonObject(data).optJSONArray("orders");
		for (int i = 0; orders != null && i < orders.length(); i++) {
			JSONObject order = orders.optJSONObject(i);
			ids.add(order.optString("productId"));
			// purchaseState 2 maps to REFUNDED and a value outside 0 to 2 maps to CANCELED.
			// Missing fields read as 0, "" or 0L, so an order without purchaseState is reported as
			// PURCHASED.
			observer().onPurchaseStateChange(PurchaseState.valueOf(order.optInt("purchaseState")),
					order.optString("productId"), order.optString("orderId"),
					order.optLong("purchaseTime"));
		}
		PPYBillingManager.getBilling().verifyPurchases(data, signature, ids);
	}

	/** Unbinds from the store and stops listening to its broadcasts. */
	public void unbind() {
		// Each step is guarded by its flag, so calling unbind twice, or before any send, does
		// nothing beyond clearing the fields.
		if (mBound) {
			mContext.unbindService(this);
		}
		if (mListening) {
			mContext.unregisterReceiver(this);
		}
		mBound = false;
		mListening = false;
		mService = null;
	}
}
