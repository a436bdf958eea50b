/*
 * Checks PPYBilling, the Play store billing, against the MarketBillingService stub, which sends a
 * purchase page and then a cancel broadcast. Tests then act as a paying store by broadcasting
 * signed order data themselves. Orders are sent to the loopback GameServer, results reach the
 * delegate, and PPYBillingDatabase keeps rows whose sending failed until initPurchaseDB resends
 * them. setUp starts a fresh host for each test and tearDown stops it.
 */
package com.jalvedex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Log;

import com.dorvaren.server.GameServer;
import com.dorvaren.slots.moarbile.AppHost;
import com.jalvedex.base.EngineConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PPYBillingTest {
  private AppHost host;
  private PPYBilling billing;
  /** What the delegate heard: successful, product, transaction or error. */
  private final List<String> heard = new ArrayList<String>();
  /**
   * Records each result as "ok product transaction"; the fourth argument is ignored.
   */
  private final PPYBilling15.BillingDelegate delegate =
      (ok, product, transaction, p) -> heard.add(ok + " " + product + " " + transaction);

  @Before
  public void setUp() throws Exception {
    host = new AppHost();
    billing = (PPYBilling) PPYBillingManager.getBilling();
  }

  @After
  public void tearDown() {
    host.stop();
  }

  /** Acts as a paying store: the signed purchase broadcast, with an order for each id. */
  private void storeReportsOrders(String... productIds) throws Exception {
    // Each id becomes an order with orderId "order-<id>" and purchaseState 0. For example,
    // com.dorvaren.coins gives order-com.dorvaren.coins. With no ids, orders is an empty array.
    JSONArray orders = new JSONArray();
    for (String id : productIds) {
      orders.put(new JSONObject().put("orderId", "order-" + id).put("productId", id)
          .put("purchaseState", 0));
    }
    // Aimed at this app's package so that the app's receiver gets it. The local GameServer never
    // reads a signature, so a fixed word is enough.
    host.activity.get().sendBroadcast(
        new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
            .setPackage(RuntimeEnvironment.getApplication().getPackageName())
            .putExtra("inapp_signed_data", new JSONObject().put("orders", orders).toString())
            .putExtra("inapp_signature", "signature"));
  }

  private static int storedRows() {
    return new PPYBillingDatabase(1).getPurchaseList().length;
  }

  @Test
  public void purchaseThroughStoreAndServer() throws Exception {
    assertTrue(billing.billingSupported());
    // With this item list, a purchase of coins is expected to ask the store for
    // com.dorvaren.coins.
    billing.setItems(new Vector<String>(List.of("items", "coins", "com.dorvaren.coins")));
    billing.purchase(host.activity.get(), delegate, "coins");
    // Runs the posted work, including the stub's cancel broadcast, which produces the warning
    // checked below.
    AppHost.idle();
    Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals("com.dorvaren.coins", page.getStringExtra("ITEM_ID"));
    assertTrue(ShadowLog.getLogsForTag(EngineConfig.TAG).stream()
        .anyMatch(l -> l.type == Log.WARN && l.msg.equals("You've canceled the payment")));

    // Then the store reports the payment: the delegate hears true with the order id, the server
    // gets data= on its google path, and no row stays.
    storeReportsOrders("com.dorvaren.coins");
    AppHost.waitFor(() -> !heard.isEmpty());
    assertEquals(List.of("true com.dorvaren.coins order-com.dorvaren.coins"), heard);
    assertTrue(host.server.received.get(0).startsWith("/purchase/google?data="));
    assertEquals(0, storedRows());
  }

  @Test
  public void purchaseFailsWithoutBillingSupport() throws Exception {
    // A billing made by createBilling is expected to fail the purchase at once through the
    // delegate with this message.
    PPYBilling15 unsupported = PPYBillingManager.createBilling(host.activity.get());
    unsupported.register(delegate);
    unsupported.purchase(host.activity.get(), delegate, "coins");
    assertEquals(List.of("false coins You are not allowed to make payments!"), heard);
  }

  @Test
  public void serverFailuresReachDelegateAndStoredRowIsResent() throws Exception {
    billing.register(delegate);
    // With the server stopped, sending fails. The delegate hears false, an empty product (hence
    // two spaces) and Transaction error, and the row stays stored.
    host.server.stop();
    storeReportsOrders("com.dorvaren.coins");
    AppHost.waitFor(() -> !heard.isEmpty());
    assertEquals(List.of("false  Transaction error"), heard);
    assertEquals(1, storedRows());

    // Binds the same port as BASE_URL, so the resend reaches this server.
    GameServer server = new GameServer(EngineConfig.BASE_URL.getPort());
    try {
      // initPurchaseDB is expected to resend the kept row and delete it once the server answers.
      billing.clean();
      billing.initPurchaseDB(1);
      AppHost.waitFor(() -> storedRows() == 0);
      assertEquals(1, server.received.size());

      heard.clear();
      billing.register(delegate);
      // No ids means an empty orders array, which the server rejects. The delegate is expected to
      // hear false, a second field starting with '{', and the server's error text at the end.
      storeReportsOrders();
      AppHost.waitFor(() -> !heard.isEmpty());
      assertTrue(heard.get(0).startsWith("false {"));
      assertTrue(heard.get(0).endsWith(" the signed data holds no order"));
    } finally {
      // In finally, so the port is freed even when an assertion fails.
      server.stop();
    }
  }
}
