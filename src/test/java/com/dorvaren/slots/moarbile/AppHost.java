package com.dorvaren.slots.moarbile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;
import com.dorvaren.server.GameServer;
import com.jalvedex.base.EngineManager;
import com.jalvedex.game.GameUtils;
import com.jalvedex.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays Android's part for the app under Robolectric: starts the game server stand-in on
 * game.config's base_url, hands the store's billing service to bindService as the store would,
 * and runs MainActivity's life.
 */
public class AppHost {
  public final GameServer server;
  public final ActivityController<MainActivity> activity;

  /**
   * Starts the app. Each line given is added to the shipped game.config (a later key wins), and
   * the engine is started from that before MainActivity is.
   */
  public AppHost(String... configLines) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Context configured = app;
    if (configLines.length > 0) {
      configured = withConfig(new String(app.getAssets().open("game.config").readAllBytes(),
          StandardCharsets.UTF_8) + String.join("\n", configLines));
      EngineManager.initialize(configured);
    }
    URL base = GameUtils.url(IOUtils.mapFromStream(configured.getAssets().open("game.config"),
        null).get("base_url"));
    // Without a base_url there is no server to start, and the app logs why it stops.
    server = base == null ? null : new GameServer(base.getPort());
    Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND")
        .setPackage("com.android.vending");
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
        new ComponentName("com.android.vending", "MarketBillingService"),
        new MarketBillingService(app));
    activity = Robolectric.buildActivity(MainActivity.class).setup();
    idle();
  }

  public void stop() {
    activity.pause().stop().destroy();
    idle();
    if (server != null) server.stop();
  }

  /** The application with game.config holding the given text. */
  public static Context withConfig(String config) throws Exception {
    File apk = File.createTempFile("config", ".apk");
    apk.deleteOnExit();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      zip.putNextEntry(new ZipEntry("assets/game.config"));
      zip.write(config.getBytes(StandardCharsets.UTF_8));
    }
    AssetManager assets = new AssetManager();
    assets.addAssetPath(apk.getPath());
    return new ContextWrapper(RuntimeEnvironment.getApplication()) {
      @Override
      public AssetManager getAssets() {
        return assets;
      }
    };
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until done holds, as the app's threads and the server answer. */
  public static void waitFor(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    for (idle(); !done.getAsBoolean(); idle()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      Thread.sleep(10);
    }
  }
}
