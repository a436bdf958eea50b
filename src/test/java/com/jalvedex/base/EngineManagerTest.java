/*
 * Checks EngineManager's lifecycle under Robolectric: starting from the game config that AppHost
 * supplies, rejecting bad configs with set messages, running work on the UI thread at once, posted
 * or delayed, calling quit delegates, and starting again after destroy. EngineManager's state is
 * static, so every test ends with tearDown stopping any host and then destroying the manager, and
 * the next test starts uninitialized.
 */
package com.jalvedex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorvaren.slots.moarbile.AppHost;
import com.jalvedex.billing.PPYBilling;
import com.jalvedex.billing.PPYBillingManager;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineManagerTest {
  /**
   * Stays null in checksGameConfig, which initializes without an AppHost, so tearDown must check
   * it before stopping.
   */
  private AppHost host;

  @After
  public void tearDown() {
    if (host != null) host.stop();
    // Runs even when host is null, since initializeWith leaves the manager initialized without a
    // host.
    EngineManager.destroy();
  }

  @Test
  public void startsFromGameConfig() throws Exception {
    // The default AppHost config is expected to give script slots.js, game id 6 and the Google
    // billing.
    host = new AppHost();
    assertTrue(EngineManager.isInitialized());
    assertEquals(host.activity.get().getApplicationContext(), EngineManager.getApplicationContext());
    assertEquals("slots.js", EngineConfig.SCRIPT_NAME);
    assertEquals(6, EngineConfig.GAMEID);
    assertEquals("google", PPYBillingManager.SOURCE);
    assertTrue(PPYBillingManager.getBilling() instanceof PPYBilling);
    assertTrue(PPYBillingManager.getBilling().billingSupported());
  }

  /**
   * Returns null when initialize succeeds, or the IllegalArgumentException message when it rejects
   * the config; any other exception fails the test. It destroys first, so each config is checked
   * from a clean start.
   */
  private static String initializeWith(String config) throws Exception {
    EngineManager.destroy();
    try {
      EngineManager.initialize(AppHost.withConfig(config));
      return null;
    } catch (IllegalArgumentException e) {
      return e.getMessage();
    }
  }

  @Test
  public void checksGameConfig() throws Exception {
    assertEquals("invalid game.config, base_url is empty", initializeWith("script=a.js\n"));
    assertEquals("invalid game.config, invalid base_url value: 127.0.0.1",
        initializeWith("base_url=127.0.0.1\nscript=a.js"));
    assertEquals("invalid game.config, game_script is empty",
        initializeWith("base_url=http://127.0.0.1/\nscript=\n"));

    // Spaces around keys and values are expected to be trimmed, and orientation=x still gives 1.
    // With no gameid or source keys, GAMEID is 0 and EngineConfig.SOURCE is null, yet the billing
    // manager's source is still google.
    assertNull(initializeWith(" base_url = http://127.0.0.1/a?b=c \nscript=a.js\norientation=x"));
    assertEquals("http://127.0.0.1/a?b=c", EngineConfig.BASE_URL.toString());
    assertEquals(1, EngineConfig.ORIENTATION);
    assertEquals(0, EngineConfig.GAMEID);
    assertNull(EngineConfig.SOURCE);
    assertEquals("google", PPYBillingManager.SOURCE);
    assertNull(EngineConfig.APPFLOOD_ID);
  }

  @Test
  public void servicesRunOnUIThreadNowOrLater() throws Exception {
    host = new AppHost();
    List<String> ran = new ArrayList<String>();
    // The test body runs on the main thread, so the runnable is expected to run before the call
    // returns.
    EngineManager.runOnUIThread(() -> ran.add("at once"));
    assertEquals(List.of("at once"), ran);

    // From another thread the runnable is posted instead. After join the list still holds one
    // entry, and AppHost.idle runs the posted one.
    Thread worker = new Thread(() -> EngineManager.runOnUIThread(() -> ran.add("posted")));
    worker.start();
    worker.join();
    assertEquals(1, ran.size());
    AppHost.idle();
    assertEquals(List.of("at once", "posted"), ran);

    EngineManager.postDelayed(() -> ran.add("delayed"), 500);
    // With a 500 ms delay, idling 499 ms runs nothing and one more millisecond runs it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
    assertEquals(2, ran.size());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals("delayed", ran.get(2));

    EngineManager.getGameCache();
    assertTrue(host.activity.get().getDatabasePath(EngineManager.GAME_CACHE).exists());
  }

  @Test
  public void quitGameCallsLiveDelegates() throws Exception {
    host = new AppHost();
    List<String> quit = new ArrayList<String>();
    // Unregisters itself from inside quitGame, so the second quitGame must skip it.
    EngineManager.QuitGameDelegate leaving = new EngineManager.QuitGameDelegate() {
      public void quitGame() {
        quit.add("leaving");
        EngineManager.unregisterQuitDelegate(this);
      }
    };
    EngineManager.QuitGameDelegate staying = () -> quit.add("staying");
    EngineManager.QuitGameDelegate gone = () -> quit.add("gone");
    // The loop ends as soon as the weak reference clears, or after 50 collections. Once it clears,
    // the manager can no longer reach gone, so quitGame is expected to skip it.
    WeakReference<Object> goneRef = new WeakReference<Object>(gone);
    EngineManager.registerQuitDelegate(leaving);
    EngineManager.registerQuitDelegate(gone);
    EngineManager.registerQuitDelegate(staying);
    gone = null;
    for (int i = 0; i < 50 && goneRef.get() != null; i++) System.gc();

    EngineManager.quitGame();
    // Delegates are called in registration order: leaving, then staying, with gone dropped.
    assertEquals(List.of("leaving", "staying"), quit);
    EngineManager.quitGame();
    assertEquals(List.of("leaving", "staying", "staying"), quit);
  }

  @Test
  public void destroyThenInitializeAgain() throws Exception {
    host = new AppHost();
    // Fails the test if it is called, because after stop no delegate may remain.
    EngineManager.QuitGameDelegate delegate = () -> fail("destroy keeps no quit delegate");
    EngineManager.registerQuitDelegate(delegate);
    host.stop();
    // Cleared so that tearDown does not stop the host twice.
    host = null;
    assertFalse(EngineManager.isInitialized());
    EngineManager.quitGame();

    // The config string source=amazon is expected to switch the billing to exactly PPYBilling15.
    host = new AppHost("source=amazon");
    assertTrue(EngineManager.isInitialized());
    assertEquals("amazon", PPYBillingManager.SOURCE);
    assertSame(PPYBillingManager.getBilling().getClass(), com.jalvedex.billing.PPYBilling15.class);
  }
}
