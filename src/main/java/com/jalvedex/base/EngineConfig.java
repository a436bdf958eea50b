/*
 * Loads the game's settings from the game.config asset into static fields that the rest of the
 * engine reads. initialize parses the asset into a key-value map and checks that base_url turns
 * into a URL and that script is non-empty, throwing IllegalArgumentException otherwise. The
 * remaining keys are optional. It also copies the billing source into PPYBillingManager.
 */
package com.jalvedex.base;

import android.content.Context;

import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.game.GameUtils;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;

import java.net.URL;
import java.util.Map;

public class EngineConfig {
  public static final String TAG = "papaya";
  public static final int MODEL = 6;
  public static final int VERSION = 150;
  public static URL BASE_URL;
  public static int ORIENTATION;
  public static String SCRIPT_NAME;
  public static String SOURCE;
  public static int GAMEID;
  public static String LANG;
  public static String FLURRY_KEY;
  public static String APPFLOOD_ID;
  public static String APPFLOOD_SECRET;
  public static final boolean LOG_LINE_NUMBER = false;

  /**
   * Fields are assigned as they are checked, so a failure part way keeps earlier values: a valid
   * base_url with an empty script leaves BASE_URL set but FLURRY_KEY and later fields untouched.
   */
  public static void initialize(Context context) throws Exception {
    final Map<String, String> _conf;
    _conf = IOUtils.mapFromStream(context.getAssets().open("game.config"), null);
    final String base_url = _conf.get("base_url");
    if (base_url == null) {
      throw new IllegalArgumentException("invalid game.config, base_url is empty");
    }
    BASE_URL = GameUtils.url(base_url);
    if (BASE_URL == null) {
      throw new IllegalArgumentException("invalid game.config, invalid base_url value: " + base_url);
    }
    SCRIPT_NAME = _conf.get("script");
    if (LangUtils.isEmpty(SCRIPT_NAME)) {
      throw new IllegalArgumentException("invalid game.config, game_script is empty");
    }
    FLURRY_KEY = _conf.get("flurry_key");
    // Both reads pass a default to intValue, 1 for orientation and 0 for clientType, which is
    // stored as GAMEID.
    ORIENTATION = LangUtils.intValue(_conf.get("orientation"), 1);
    GAMEID = LangUtils.intValue(_conf.get("clientType"), 0);
    // The store that the billing sells through, google when absent.
    SOURCE = _conf.get("source");
    PPYBillingManager.SOURCE = SOURCE != null ? SOURCE : "google";
    APPFLOOD_ID = _conf.get("appflood_id");
    APPFLOOD_SECRET = _conf.get("appflood_secret");
  }
}
