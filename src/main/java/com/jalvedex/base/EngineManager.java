/*
 * Holds the engine's process-wide services as static state: the application context, a UI-thread
 * handler, and a thread manager, web dispatcher, game cache and game session that are each built
 * on first request. initialize must run first with a non-null context; it probes whether external
 * storage is writable, loads EngineConfig, and starts AppFlood when an id is configured. destroy
 * closes the services and clears the initialized flag so initialize can run again. quitGame
 * notifies the delegates kept in a weak list.
 */
package com.jalvedex.base;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import com.appflood.AppFlood;
import com.jalvedex.game.GameCache;
import com.jalvedex.game.GameSession;
import com.jalvedex.game.utils.EnhancedHandler;
import com.jalvedex.http.WebDispatcher;
import com.jalvedex.potp.PapayaThreadManager;
import com.jalvedex.potp.WeakArrayList;
import com.jalvedex.utils.LogUtils;

import java.io.File;
import java.util.Vector;

public class EngineManager {
  private static Context _ctx;
  public static boolean EXTERNAL_STORAGE_WRITABLE = false;
  public final static String ASSETS_GAME = "game-resources";
  private static EnhancedHandler _handler;
  private static PapayaThreadManager papaya = null;
  private static WebDispatcher webDispatcher;
  private static GameCache gameCache;
  private static GameSession _session;
  private static boolean inited = false;
  private static WeakArrayList<QuitGameDelegate> delegates = new WeakArrayList<QuitGameDelegate>(4);

  public static void initialize(Context context) throws Exception {
    if (context == null) return;
    if (inited) return;
    // The flag is set before the work below, so if EngineConfig.initialize throws, later calls
    // return early and never retry.
    inited = true;
    _ctx = context;
    _handler = new EnhancedHandler();
    try {
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
        // Writability is proven by creating and deleting a real scratch file; a leftover copy is
        // removed first because createNewFile returns false when the file already exists.
        File f = new File(Environment.getExternalStorageDirectory(), "__ppy_tmp");
        if (f.exists()) f.delete();
        if (f.createNewFile()) {
          EXTERNAL_STORAGE_WRITABLE = true;
          f.delete();
        }
      }
    } catch (Exception e) {
      // Any failure here only leaves EXTERNAL_STORAGE_WRITABLE false; startup continues.
      if (LogUtils.D) LogUtils.d("Failed to test external storage writable: " + e);
    }
    EngineConfig.initialize(context);
    if (EngineConfig.APPFLOOD_ID != null) {
      // getApplicationContext works here only because _ctx was assigned above.
      AppFlood.initialize(getApplicationContext(), EngineConfig.APPFLOOD_ID, EngineConfig.APPFLOOD_SECRET, 31);
    }
  }

  public static void runOnUIThread(Runnable r) {
    // _handler exists only between initialize and destroy; calling this or postDelayed outside
    // that window throws NullPointerException.
    _handler.runInHandlerThread(r);
  }

  public static void postDelayed(Runnable r, int time) {
    _handler.postDelayed(r, time);
  }

  public static Context getApplicationContext() {
    return _ctx != null ? _ctx.getApplicationContext() : null;
  }

  public static PapayaThreadManager papaya() {
    // Created on first call and reused until destroy sets it back to null.
    if (papaya == null) papaya = new PapayaThreadManager();
    return papaya;
  }

  public static WebDispatcher getDispatcher() {
    if (webDispatcher == null) {
      webDispatcher = new WebDispatcher();
    }
    return webDispatcher;
  }

  public static GameCache getGameCache() {
    if (gameCache == null) {
      // Depends on _ctx, so initialize must have run; initCache prepares the cache before it is
      // returned.
      gameCache = new GameCache(GAME_CACHE, _ctx);
      gameCache.initCache();
    }
    return gameCache;
  }

  public static AssetManager getAssets() {
    return _ctx.getAssets();
  }

  public static GameSession getGameSession() {
    if (_session == null) {
      _session = new GameSession();
    }
    return _session;
  }

  public static void destroy() {
    AppFlood.destroy();
    _handler = null;
    if(gameCache!=null){
      gameCache.close();
      gameCache = null;
    }
    if (webDispatcher != null) {
      webDispatcher.onClose();
      webDispatcher = null;
    }
    if (papaya != null) {
      papaya.close();
      papaya = null;
    }
    _session = null;
    delegates.clear();
    inited = false;
  }

  public static final String GAME_CACHE = "game_cache";

  public static interface QuitGameDelegate {
    public void quitGame();
  }

  public static void quitGame() {
    int len = delegates.size();
    // Live delegates are copied out before any is called, so a delegate that unregisters itself
    // inside quitGame does not shift the list being walked. Entries that read back as null are
    // skipped.
    Vector<QuitGameDelegate> result = new Vector<EngineManager.QuitGameDelegate>();
    for (int i = 0; i < len; i++) {
      QuitGameDelegate d = delegates.get(i);
      if (d != null) result.add(d);
    }
    for (QuitGameDelegate d : result) {
      d.quitGame();
    }
  }

  public static void registerQuitDelegate(QuitGameDelegate delegate) {
    // A null delegate is ignored rather than stored.
    if (delegate != null) delegates.add(delegate);
  }

  public static void unregisterQuitDelegate(QuitGameDelegate delegate) {
    delegates.remove(delegate);
  }

  public static boolean isInitialized(){
    return inited;
  }
}
