/*
 * Checks the Amazon billing path of PPYBilling15 against the PurchasingManager stub, which fails
 * each purchase, and against the loopback GameServer that AppHost starts. To stand in for a paying
 * store, tests call an AmazonObserver's callbacks by hand. A purchase row is expected to reach
 * PPYPurchaseDatabase, be sent to the server and then be deleted. tearDown stops the host, so
 * every test must create one.
 */
package com.jalvedex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.dorvaren.slots.moarbile.AppHost;
import com.jalvedex.amazon.AmazonIAPData;
import com.jalvedex.base.EngineConfig;

import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PPYBilling15Test {
  private AppHost host;
  /**
   * Ignores every result; the tests check logs, stored rows and server requests instead.
   */
  private final PPYBilling15.BillingDelegate delegate = (ok, product, transaction, p) -> { };

  @After
  public void tearDown() {
    host.stop();
  }

  private static boolean logged(String tag, int type, String msg) {
    // True when Robolectric's captured log for tag has an entry with exactly this priority and
    // message.
    return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.type == type && l.msg.equals(msg));
  }

  private static AmazonIAPData[] stored() {
    // Reads Amazon purchase rows through a fresh database handle with argument 1; the tests expect
    // null when no row is left.
    return new PPYPurchaseDatabase(1).getAmazonFromDB();
  }

  @Test
  public void purchaseThroughAmazonAndServer() throws Exception {
    host = new AppHost("source=amazon");
    PPYBilling15 billing = PPYBillingManager.getBilling();
    billing.purchase(host.activity.get(), delegate, "sku.coins");
    // The stub answers the user id request and then fails the purchase, so after the verbose log
    // the test expects the warning, no stored row and no server request.
    AppHost.waitFor(() -> logged("Amazon-IAP", Log.VERBOSE, "IdRequestStatus:SUCCESSFUL"));
    assertTrue(logged(EngineConfig.TAG, Log.WARN, "onpurchase response !"));
    assertNull(stored());
    assertEquals(0, host.server.received.size());

    // A paying store answers an observer of the same billing.
    PPYBilling15.AmazonObserver observer = billing.new AmazonObserver(host.activity.get());
    // Answered before the purchase, so the request sent for the purchase is expected to carry
    // amz_user=buyer.
    observer.onGetUserIdResponse(new GetUserIdResponse("user-request",
        GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, "buyer"));
    observer.onPurchaseResponse(new PurchaseResponse("purchase-1",
        PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL,
        new Receipt("sku.coins", Item.ItemType.CONSUMABLE, "token-1", null)));
    // Waits until the row is gone and one request has arrived. The server answers status 0 because
    // token-1 is not empty.
    AppHost.waitFor(() -> stored() == null && host.server.received.size() == 1);
    String sent = host.server.received.get(0);
    assertTrue(sent, sent.startsWith("/purchase/amazon?request=purchase-1&token=token-1&sku=sku.coins"));
    assertTrue(sent, sent.contains("&user=1&amz_user=buyer"));
  }

  @Test
  public void storedPurchaseIsResentAtInitPurchaseDB() throws Exception {
    host = new AppHost("source=amazon");
    AmazonIAPData left = new AmazonIAPData();
    left.setRequestID("purchase-2");
    left.setToken("token-2");
    // Inserted by hand, so initPurchaseDB must find the row and resend it.
    new PPYPurchaseDatabase(1).insertPurchase(left);
    PPYBillingManager.getBilling().initPurchaseDB(1);
    AppHost.waitFor(() -> stored() == null);
    assertTrue(host.server.received.get(0).contains("request=purchase-2&token=token-2"));
  }

  @Test
  public void purchaseUpdatesAskForTheNextPage() throws Exception {
    host = new AppHost("source=amazon");
    PPYBilling15.AmazonObserver observer =
        PPYBillingManager.getBilling().new AmazonObserver(host.activity.get());
    PurchasingManager.registerObserver(observer);
    // more is true with offset page-2, so the billing is expected to ask for the next page. The
    // stub answers that request with more false, so exactly two status logs appear: one for this
    // hand-made answer and one for the stub's.
    observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse("updates-1",
        PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, Set.of(), Set.of(),
        new Offset("page-2"), true));
    AppHost.waitFor(() -> ShadowLog.getLogsForTag("Amazon-IAP").stream()
        .filter(l -> l.msg.startsWith("PurchaseUpdatesRequestStatus:")).count() == 2);
    assertTrue(logged("Amazon-IAP", Log.VERBOSE,
        "Initiating Another Purchase Updates with offset: page-2"));
  }

  @Test
  public void otherSourceLogsNoPurchase() throws Exception {
    host = new AppHost();
    // The default host uses the google source, so a PPYBilling15 made here is expected to log the
    // error and not purchase.
    new PPYBilling15().purchase(host.activity.get(), delegate, "sku.coins");
    assertTrue(logged(EngineConfig.TAG, Log.ERROR,
        "In-app purchases are not available from this store."));
  }
}
