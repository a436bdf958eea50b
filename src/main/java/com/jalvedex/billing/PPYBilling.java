/*
 * Runs in-app billing through a bound BillingService and sends the results to a server through
 * PPYIABInterfaceBase, overriding the purchase, database and server-result methods of
 * PPYBilling15. Support is checked for "subs" first and, failing that, for "inapp"; the answer
 * arrives later through the inner Observer and sets the two support flags. A purchase is started
 * only once those flags allow it. Verified purchases are stored in a PPYBillingDatabase before
 * being sent, and removed only when the server answers. That is why initPurchaseDB resends
 * whatever is still stored. Registered delegates in the inherited listening list are told of each
 * finished or failed purchase.
 */
package com.jalvedex.billing;

import android.content.Context;

import com.jalvedex.base.Consts;
import com.jalvedex.base.PPYIABInterfaceBase;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class PPYBilling extends PPYBilling15 {

	/**
	 * Replaced on every purchase by a new service bound to the caller's context, with the previous
	 * one unbound first; clean unbinds whichever is current.
	 */
	private BillingService mBillingService;
	private Observer mObserver;

	/**
	 * Both flags start false and change only in onBillingSupported, so billingSupported reports
	 * false until the first support answer has been delivered.
	 */
	private boolean support = false;
	private boolean supportv2 = false;

	/**
	 * Maps a caller's key to a store item id, filled by setItems; defaultKey holds the first key
	 * of the latest non-empty list.
	 */
	private HashMap<String, String> items = new HashMap<String, String>();
	private String defaultKey = null;
	private PPYBillingDatabase _mdb;
	/**
	 * Payment details per product id from setPurchaseDetail; verifyPurchases copies the matching
	 * entries, and a server result removes them.
	 */
	private HashMap<String, JSONStringer> paymentList = new HashMap<String, JSONStringer>();

	public PPYBilling(Context con) {
		mBillingService = new BillingService(con);
		mObserver = new Observer(con, this);
	}

	@Override
	public void clean() {
		// Setting _mdb to null lets a later initPurchaseDB open the database again and resend
		// stored purchases.
		listening.clear();
		paymentList.clear();
		mBillingService.unbind();
		if (_mdb != null) {
			_mdb.close();
			_mdb = null;
		}
	}

	@Override
	public boolean checkSupport() {
		// The boolean comes straight from the service; the support flags change only when the
		// answer reaches onBillingSupported.
		return checkSupport("subs");
	}

	private boolean checkSupport(String type) {
		return mBillingService.checkBillingSupported(type);
	}

	@Override
	public boolean billingSupported() {
		return supportv2 || support;
	}

	@Override
	public boolean billingV2Supported() {
		return supportv2;
	}

	@Override
	public void purchase(Context c, BillingDelegate delegate) {
		if (defaultKey != null) {
			purchase(c, delegate, defaultKey);
		} else {
			LogUtils.w("Cannot find default purchase item.");
		}
	}

	@Override
	public void purchase(Context c, BillingDelegate delegate, String pid) {
		purchase(c, delegate, pid, false);
	}

	@Override
	public void purchase(Context c, BillingDelegate delegate, String pid,
			boolean sub) {
		// A fresh service is bound to the context c for every purchase, so the request runs
		// against the current context rather than the one given to the constructor.
		if (mBillingService != null) {
			mBillingService.unbind();
			mBillingService = null;
		}

		mBillingService = new BillingService(c);

		if (billingSupported()) {
			register(delegate);
			// A key missing from items is sent to the store unchanged as a raw item id; for
			// example, with items {a=sku.a}, pid "a" requests "sku.a" and pid "sku.b" requests
			// "sku.b".
			String iid = this.getItemId(pid);
			String type;
			if (sub) {
				type = "subs";
			} else {
				type = "inapp";
			}
			if (iid != null) {
				mBillingService.requestPurchase(iid, type);
			} else {
				mBillingService.requestPurchase(pid, type);
				LogUtils.d("start purchse with raw itemid :%s",pid);
			}
		} else {
			// Only delegates registered by earlier purchases are told, because the current
			// delegate is registered only on the supported path.
			purchaseFailed(pid, "You are not allowed to make payments!");
		}
	}

	/*
	 * Callbacks forwarded from the Observer
	 */
	public void onBillingSupported(boolean supported, String type) {
		LogUtils.i("on billing support : %s, %s", supported,type);
		// If "subs" is unsupported, support is asked again for "inapp", and that answer sets
		// support to its value with supportv2 false; a supported "subs" sets both flags true.
		if (type.equals("subs")) {
			if(supported) {
			support = supported;
			supportv2 = supported;
			}else {
				checkSupport("inapp");
			}
		} else {
			supportv2 = false;
			support = supported;
		}
	}

	public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
			String itemId, String orderId, long purchaseTime) {
	}

	public void onRequestPurchaseResponse(
			BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode) {
		// Only a user cancel is acted on, and only by a log line; other error codes reach no
		// delegate.
		if (responseCode != Consts.ResponseCode.RESULT_OK) {
			if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				purchaseCancel(request.mProductId);
			} 
		}
	}

	public void onRestoreTransactionsResponse(
			BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode) {
	}

	@Override
	public void verifyPurchases(String data, String signature, ArrayList ids) {
		// Only ids that have payment details are forwarded; for ids [a, b] with details stored
		// only for a, the purchase carries a single entry.
		HashMap<String, JSONStringer> pl = new HashMap<String, JSONStringer>();
		for (Iterator i = ids.iterator(); i.hasNext();) {
			String id = (String) i.next();
			if (paymentList.containsKey(id)) {
				pl.put(id, paymentList.get(id));
			}
		}
		PPYPurchases purchases = new PPYPurchases(data, signature, pl);
		PPYIABInterfaceBase.getInstance().purchaseRequest(purchases.getParam(),
				purchases.getSecret() + "", this);
		// Storing the purchase lets initPurchaseDB resend it if no server result deletes it first.
		if (_mdb != null) {
			_mdb.insertPurchase(purchases);
		}
	}

	@Override
	public void setItems(Vector s) {
		// Entries after the first come in key/value pairs
		if (s.size() > 1) {
			items.clear();
			defaultKey = null;
			// Index 0 is skipped; for [x, a, sku.a, b, sku.b] the map becomes {a=sku.a, b=sku.b}
			// and defaultKey becomes "a". A list with one entry or none keeps the previous items.
			for (int i = 1; i < s.size(); i += 2) {
				items.put((String) s.get(i), (String) s.get(i + 1));
				if (defaultKey == null) {
					defaultKey = (String) s.get(i);
					if (LogUtils.D) {
						LogUtils.d("default item is " + defaultKey);
					}
				}
			}
		}
		if (LogUtils.D) {
			LogUtils.d("set items: %s", items.toString());
		}
	}

	@Override
	public String getItemId(String key) {
		return items.containsKey(key) ? items.get(key) : null;
	}

	/*
	 * This helper function tells the delegates that a purchase has finished
	 */
	private void purchaseFinished(String transactionid,
			String productIdentifier, JSONObject payload) {
		// Delegates whose weak reference was cleared are skipped; the order id is passed in the
		// transactionId argument.
		if (listening.size() > 0) {
			for (int i = 0; i < listening.size(); i++) {
				if (listening.get(i).get() != null) {
					listening.get(i).get()
							.onBillingFinished(true, productIdentifier,
									transactionid, payload);
				}
			}
		}
	}

	private void purchaseCancel(String pid) {
		LogUtils.w("You've canceled the payment");
	}

	private void purchaseFailed(String productIdentifier, String error) {
		purchaseFailed(productIdentifier, error, null);
	}

	/*
	 * This helper function tells the delegate that a purchase has failed
	 */
	private void purchaseFailed(String productIdentifier, String error,
			JSONObject payload) {
		// The error text is passed in the transactionId argument of onBillingFinished.
		if (listening.size() > 0) {
			for (int i = 0; i < listening.size(); i++) {
				if (listening.get(i).get() != null) {
					listening.get(i).get()
							.onBillingFinished(false, productIdentifier, error,
									payload);
				}
			}
		}

	}

	/**
	 * Resends the purchases stored in the database.
	 */
	@Override
	protected void sendPurchaseRequest() {
		// Needs _mdb to be open, which initPurchaseDB ensures before calling it.
		PPYPurchases[] ps = _mdb.getPurchaseList();
		if (LogUtils.D) {
			LogUtils.d("failed purchase %d", ps.length);
		}
		for (int i = 0; i < ps.length; i++) {
			if (LogUtils.D) {
				LogUtils.d("send failed purchase %d,url: %s", ps[i].getSecret(),
						ps[i].getParam());
			}
			PPYIABInterfaceBase.getInstance().purchaseRequest(ps[i].getParam(),
					ps[i].getSecret() + "", this);
		}
	}

	@Override
	public void initPurchaseDB(int uid) {
		// Only the first call checks support, opens the database and resends the purchases stored
		// there. A later uid is ignored until clean.
		if (_mdb == null) {
			this.checkSupport();
			_mdb = new PPYBillingDatabase(uid);
			sendPurchaseRequest();
		}
	}

	@Override
	public PurchaseObserver getObserver() {
		return this.mObserver;
	}

	@Override
	public void setPurchaseDetail(String pid, JSONStringer payment) {
		paymentList.put(pid, payment);

	}

	@Override
	public void onIABFinished(boolean success, String rid, String response) {

		if (success) {
			String data = IOUtils.decrypt(response);
			JSONObject json = LangUtils.parseJsonObject(data);
			if (LogUtils.D) {
				LogUtils.d("request purchase result: %s", json.toString());
			}
			// optInt gives 0 when "status" is absent, so such a reply takes the success branch.
			int status = json.optInt("status");
			if (status >= 0) {
				JSONArray ps;
				try {
					ps = json.getJSONArray("payments");
					for (int i = 0; i < ps.length(); i++) {
						JSONObject p = (JSONObject) ps.get(i);
						String orderid = p.optString("orderId");
						String itemid = p.optString("itemId");
						if (paymentList.containsKey(itemid)
								&& paymentList.get(itemid) != null) {
							// Once the server has answered for an item, its pending payment
							// details are dropped.
							paymentList.remove(itemid);
						}
						int stateCode = p.getInt("state");
						Consts.PurchaseState state = Consts.PurchaseState.valueOf(stateCode);
						// Only PURCHASED payments notify delegates, with the order id and the
						// payment object as payload; other states are skipped silently.
						if (state == Consts.PurchaseState.PURCHASED) {
							this.purchaseFinished(orderid, itemid, p);
						}
					}
					if (_mdb != null) {
						// The stored purchase is deleted only after every payment has been read; a
						// JSONException on the way leaves it stored, so it is resent on the next
						// initPurchaseDB. rid must parse as a decimal long.
						_mdb.deletePurchase(Long.valueOf(rid));
					}
				} catch (JSONException e) {
					LogUtils.e("failed to finish purchase: %s", e);
				}
			} else {
				// An "error" field that is absent or empty leaves error null; the whole reply text
				// goes in the product identifier slot.
				String error = null;
				if (json.optString("error") != null
						&& json.optString("error").length() > 0) {
					error = json.optString("error");
				}
				this.purchaseFailed(json.toString(), error);
			}
		} else {
			// A transport failure reports an empty product identifier.
			this.purchaseFailed("", "Transaction error");
		}
	}

	private class Observer extends PurchaseObserver {

		/**
		 * Held weakly so the observer does not keep the billing object alive; each callback is
		 * dropped once the object has been collected.
		 */
		private WeakReference<PPYBilling> billing;

		public Observer(Context c, PPYBilling b) {
			super(c);
			billing = new WeakReference<PPYBilling>(b);
		}

		@Override
		public void onBillingSupported(boolean supported, String type) {
			if (billing.get() != null) {
				billing.get().onBillingSupported(supported, type);
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
				String itemId, String orderId, long purchaseTime) {
			if (billing.get() != null) {
				billing.get().onPurchaseStateChange(purchaseState, itemId,
						orderId, purchaseTime);
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			if (LogUtils.D)
				LogUtils.d("onRequestPurchaseResponse %s, %s", request,
						responseCode);
			if (billing.get() != null) {
				billing.get().onRequestPurchaseResponse(request, responseCode);
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			if (billing.get() != null) {
				billing.get().onRestoreTransactionsResponse(request,
						responseCode);
			}
		}
	}

}
