/*
 * Supplies the default billing behaviour, with no support and no items, and carries an Amazon
 * in-app purchasing flow used when PPYBillingManager.SOURCE is "amazon". A purchase registers an
 * AmazonObserver with PurchasingManager and asks it for the SKU. The SDK answers through the
 * observer's callbacks, each of which hands its response to an AsyncTask. A successful purchase is
 * recorded in a PPYPurchaseDatabase and sent to the server through PPYIABInterfaceBase.
 * onIABFinished deletes it once the server succeeds, and until then initPurchaseDB resends it. The
 * pending purchase data, user id, app id and database are fields of the outer object that every
 * observer shares.
 */
package com.jalvedex.billing;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.jalvedex.amazon.AmazonIAPData;
import com.jalvedex.base.PPYIABInterfaceBase;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;
import org.json.JSONStringer;

public class PPYBilling15 implements PPYIABInterfaceBase.IABDelegate {

	public static interface BillingDelegate {

		public void onBillingFinished(boolean successful,
				String productIdentifier, String transactionId, JSONObject p);

	}

	/**
	 * Delegates are held through weak references so registration does not keep them alive;
	 * subclasses notify through this list.
	 */
	protected Vector<WeakReference<BillingDelegate>> listening = new Vector<WeakReference<BillingDelegate>>();

	AmazonObserver observer;
	/**
	 * The pending purchase filled in by onPurchaseResponse; each new AmazonObserver replaces it
	 * with a fresh instance.
	 */
	AmazonIAPData amazonIAPData = null;
	private String appID;
	/**
	 * The uid given to initPurchaseDB, copied into every purchase record as its user id.
	 */
	private int papayaid;
	/**
	 * Stays null until initPurchaseDB runs with the Amazon source, and PurchaseAsyncTask and
	 * sendPurchaseRequest use it without a null check, so that call must come first.
	 */
	private PPYPurchaseDatabase _adb = null;

	public PPYBilling15() {
	}

	public void clean() {
	}

	/**
	 * Default answers for a class without a billing service; subclasses override them.
	 */
	public boolean checkSupport() {
		return false;
	}

	public boolean billingSupported() {
		return false;
	}

	public boolean billingV2Supported() {
		return false;
	}

	public void purchase(Context c, BillingDelegate delegate) {
		// Passes a null SKU, since this class keeps no default item.
		purchase(c, delegate, null, false);
	}

	public void purchase(Context c, BillingDelegate delegate, String pid,
			boolean sub) {
		// only Amazon in-app purchasing is handled here

		if (PPYBillingManager.SOURCE.equals("amazon")) {

			// A new observer is registered on each purchase, and its constructor resets the shared
			// purchase data and app id.
			AmazonObserver amazonObserver = new AmazonObserver(c);
			PurchasingManager.registerObserver(amazonObserver);
			PurchasingManager.initiatePurchaseRequest(pid);

			this.register(delegate);
		} else {
			LogUtils.e(RR.getString("bill_nopurchase"));
		}

	}

	public void purchase(Context c, BillingDelegate delegate, String pid) {
		purchase(c, delegate, pid, false);
	}

	public void sendItemsRequest() {
	}

	public void setItems(Vector s) {
	}

	public String getItemId(String key) {
		return null;
	}

	public synchronized void register(BillingDelegate controller) {
		// Compares referents by identity, so the same delegate registered twice is stored once.
		for (int i = 0; i < this.listening.size(); i++) {
			if (this.listening.get(i).get() == controller) {
				return;
			}
		}
		this.listening.add(new WeakReference<BillingDelegate>(controller));
	}

	public synchronized void unregister(BillingDelegate controller) {
		// Removes only the first matching entry; entries whose referent was cleared stay in the
		// list.
		for (int i = 0; i < this.listening.size(); i++) {
			if (this.listening.get(i).get() == controller) {
				this.listening.remove(i);
				break;
			}
		}
	}

	public class AmazonObserver extends BasePurchasingObserver {
		private static final String TAG = "Amazon-IAP";

		/**
		 * Creates an observer and resets the pending purchase data.
		 * 
		 * @param context
		 *            The context associated with this observer
		 */
		public AmazonObserver(Context context) {
			super(context);
			amazonIAPData = new AmazonIAPData();
			// appID is assigned nowhere else in this class, so onPurchaseResponse copies whatever
			// value it holds at that point.
			appID = null;

		}

		@Override
		public void onSdkAvailable(final boolean isSandboxMode) {

			Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);

			// SDK start-up leads to a user id request, whose answer arrives in
			// onGetUserIdResponse.
			PurchasingManager.initiateGetUserIdRequest();
			

		}

		@Override
		public void onGetUserIdResponse(
				final GetUserIdResponse getUserIdResponse) {

			Log.v(TAG, "onGetUserIdResponse recieved: Response -"
					+ getUserIdResponse);
			Log.v(TAG,
					"RequestId:" + getUserIdResponse.getRequestId());
			Log.v(TAG,
					"IdRequestStatus:"
							+ getUserIdResponse.getUserIdRequestStatus());

			final GetUserIdAsyncTask getUserDataTask = new GetUserIdAsyncTask();
			// The Amazon user id is stored before the task runs; the task only checks the status
			// and logs a failure.
			amazonIAPData.setAmz_userID(getUserIdResponse.getUserId());

			getUserDataTask.execute(getUserIdResponse);

		}

		@Override
		public void onItemDataResponse(final ItemDataResponse itemDataResponse) {

			Log.v(TAG, "onItemDataResponse recieved");
			Log.v(TAG, "ItemDataRequestStatus"	+ itemDataResponse.getItemDataRequestStatus());
			Log.v(TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());

			final ItemDataAsyncTask getItemDataTask = new ItemDataAsyncTask();
			getItemDataTask.execute(itemDataResponse);
			
		}

		@Override
		public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {

			LogUtils.w("onpurchase response !");

			final PurchaseAsyncTask purchaseTask = new PurchaseAsyncTask();
			// Filled on the callback thread before the task starts, so the background work and
			// onPostExecute read the completed record; without a receipt, the token, type and SKU
			// keep their earlier values.
			amazonIAPData.setRequestID(purchaseResponse.getRequestId());
			amazonIAPData.setUserID(papayaid);

			if (purchaseResponse.getReceipt() != null) {
				amazonIAPData.setToken(purchaseResponse.getReceipt()
						.getPurchaseToken());
				amazonIAPData.setItemType(purchaseResponse.getReceipt()
						.getItemType());
				amazonIAPData.setSKU(purchaseResponse.getReceipt().getSku());

			}

			amazonIAPData.setAppid(appID);
			purchaseTask.execute(purchaseResponse);

		}

		@Override
		public void onPurchaseUpdatesResponse(
				final PurchaseUpdatesResponse purchaseUpdatesResponse) {

			Log.v(TAG, "onPurchaseUpdatesRecived recieved: Response -"
					+ purchaseUpdatesResponse);
			Log.v(TAG,
					"PurchaseUpdatesRequestStatus:"
							+ purchaseUpdatesResponse
									.getPurchaseUpdatesRequestStatus());
			Log.v(TAG,
					"RequestID:" + purchaseUpdatesResponse.getRequestId());
			final PurchaseUpdatesAsyncTask removePurchaseFromDBTask = new PurchaseUpdatesAsyncTask();
			removePurchaseFromDBTask.execute(purchaseUpdatesResponse);

		}

		// For debugging purposes.
		private void printReceipt(Receipt receipt) {
			Log.v(TAG, String
					.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",
							receipt.getItemType(), receipt.getSku(),
							receipt.getSubscriptionPeriod()));

		}
		private class PurchaseUpdatesAsyncTask extends
				AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {

			@Override
			protected Boolean doInBackground(
					PurchaseUpdatesResponse... params) {

				Boolean success = true;
				final PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];

				// Revoked SKUs are only logged.
				for (String sku : purchaseUpdatesResponse.getRevokedSkus()) {
					Log.v(TAG, "Revoked Sku:" + sku);
				}
				switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
				case SUCCESSFUL:

					SubscriptionPeriod latestSubscriptionPeriod = null;

					// Holds the subscription periods sharing the latest start
					// date.
					final LinkedList<SubscriptionPeriod> currentSubscriptionPeriods = new LinkedList<SubscriptionPeriod>();

					for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
						final String sku = receipt.getSku();

						switch (receipt.getItemType()) {
						case SUBSCRIPTION:

							SubscriptionPeriod subscriptionPeriod = receipt
									.getSubscriptionPeriod();
							Date thisStartDate = subscriptionPeriod
									.getStartDate();
							// Unless this period starts later than the latest
							// one seen so far, it is not a newer period.
							if (latestSubscriptionPeriod != null
									&& !thisStartDate.after(latestSubscriptionPeriod
											.getStartDate())) {
								if (thisStartDate
										.equals(latestSubscriptionPeriod
												.getStartDate())) {
									// Same start date as the latest period.
									currentSubscriptionPeriods.add(receipt
											.getSubscriptionPeriod());
								}
								break;
							} else {
								// A strictly later start date begins a new group; for subscription
								// receipts starting at t1, then t2, then t2 again with t1 < t2,
								// the list ends holding the two periods that start at t2.
								currentSubscriptionPeriods.clear();
								latestSubscriptionPeriod = subscriptionPeriod;
								currentSubscriptionPeriods
										.add(latestSubscriptionPeriod);

								break;
							}

						default:

							break;
						}

						printReceipt(receipt);

					}

					if (latestSubscriptionPeriod != null) {
						for (final SubscriptionPeriod subPeriod : currentSubscriptionPeriods) {
							if (subPeriod.getEndDate() != null) {
								break;
							}
						}
					}

					final Offset newOffset = purchaseUpdatesResponse.getOffset();
					// Results arrive in pages; a further request with the returned offset leads to
					// another onPurchaseUpdatesResponse and another task.
					if (purchaseUpdatesResponse.isMore()) {
						Log.v(TAG,
								"Initiating Another Purchase Updates with offset: "
										+ newOffset.toString());
						PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
					}
					success = true;
					break;
				case FAILED:

					success = false;
					break;
				default:
					success = false;
					break;

				}
				return success;
			}


			@Override
			protected void onPostExecute(final Boolean success) {
				super.onPostExecute(success);

				if (success) {

					Log.v(TAG, "update2");
				} else {

				}
			}

		}
		private class PurchaseAsyncTask extends
				AsyncTask<PurchaseResponse, Void, Boolean> {

			@Override
			protected Boolean doInBackground(PurchaseResponse... params) {
			
				boolean success = true;
				final PurchaseResponse purchaseResponse = params[0];

				switch (purchaseResponse.getPurchaseRequestStatus()) {

				case SUCCESSFUL:
					// Only a SUCCESSFUL purchase is stored before sending, so it can be resent if
					// the server never confirms it.
					_adb.insertPurchase(amazonIAPData);
					final Receipt receipt = purchaseResponse.getReceipt();
					switch (receipt.getItemType()) {
					case CONSUMABLE:
						Log.i(TAG, "consumable");
						break;
					default:
						break;
					}
					
					printReceipt(purchaseResponse.getReceipt());
					success = true;
					break;
				case ALREADY_ENTITLED:

					// Counted as success, so it is still sent to the server but is not stored and
					// is therefore never resent.
					success = true;
					break;
				case INVALID_SKU:
					success = false;
					break;
				case FAILED:
					success = false;
					break;
				default:
					success = false;
					break;

				}
				return success;
			}

	
			@Override
			protected void onPostExecute(final Boolean success) {
				super.onPostExecute(success);

				if (success) {

					Log.v(TAG, "update1");
					// onPostExecute runs on the main thread and reads the shared record again, not
					// a copy taken by the task.
					sendRequest(amazonIAPData);
				} else {

				}
			}

		}

		private class ItemDataAsyncTask extends
				AsyncTask<ItemDataResponse, Void, Void> {

			
			@Override
			protected Void doInBackground(ItemDataResponse... params) {
				
			
				final ItemDataResponse itemDataResponse = params[0];

				switch (itemDataResponse.getItemDataRequestStatus()) {

				case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:

					// Unavailable SKUs are logged, then control falls through into SUCCESSFUL so
					// the available items are logged too.
					for (final String s : itemDataResponse
							.getUnavailableSkus()) {
						Log.v(TAG, "Unavailable SKU:" + s);
					}
				case SUCCESSFUL:

					final Map<String, Item> itemData = itemDataResponse
							.getItemData();
					for (final String key : itemData.keySet()) {
						final Item i = itemData.get(key);
						
						Log.v(TAG,
								String.format(
										"Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
										i.getTitle(), i.getItemType(),
										i.getSku(), i.getPrice(),
										i.getDescription()));
					}
					break;
				case FAILED:
					
					break;

				}

				return null;
			
			}

		
		
		}

		private class GetUserIdAsyncTask extends
				AsyncTask<GetUserIdResponse, Void, Boolean> {

		

			@Override
			protected Boolean doInBackground(GetUserIdResponse... params) {
		
				// The task's result depends only on the status, and onPostExecute takes no action
				// on it.
				final GetUserIdResponse getUserIdResponse = params[0];

				// Only the status decides the result.
				if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
					return true;
				} else {
					Log.v(TAG,
							"onGetUserIdResponse: Unable to get user ID.");
					return false;
				}

			}
		
			@Override
			protected void onPostExecute(final Boolean result) {
				super.onPostExecute(result);
				if (result) {
					
				}
			}
		
			
		}

	}

	public void initPurchaseDB(int uid) {
		// Does nothing for other sources; otherwise it records the uid, opens the database and
		// resends every stored purchase.
		if (PPYBillingManager.SOURCE.equals("amazon")) {
			papayaid = uid;
			_adb = new PPYPurchaseDatabase(uid);
			sendPurchaseRequest();
		}
	}

	protected void sendPurchaseRequest() {
		AmazonIAPData[] amz_Data = _adb.getAmazonFromDB();
		// A null array from the database means nothing is sent.
		if (amz_Data != null) {
			for (int i = 0; i < amz_Data.length; i++) {
				sendRequest(amz_Data[i]);
			}
		}

	}

	public PurchaseObserver getObserver() {
		return null;
	}

	public void setPurchaseDetail(String pid, JSONStringer payment) {

	}

	public void sendRequest(AmazonIAPData amazonIAPData) {
		// The server request id is the record's request id, which onIABFinished later receives as
		// id to delete the stored row.
		AmazonIAPData amz_IAP = new AmazonIAPData(amazonIAPData);
		LogUtils.w("Amazon-IAP  %s", amz_IAP.getURL() + "");
		PPYIABInterfaceBase.getInstance().purchaseRequest(amz_IAP.getURL(),
				amz_IAP.getRequestID(), this);
	}

	public void verifyPurchases(String data, String signature, ArrayList ids) {
	}

	@Override
	public void onIABFinished(boolean success, String id, String response) {
		if (success) {
			if (_adb != null) {
				// A failed reply keeps the row so initPurchaseDB can resend it.
				_adb.deletePurchase(id);
			}
		}
	}

}
