/*
 * Collects fixed networking settings shared across the engine: connection type codes, connection
 * limits and timeouts, content URL prefixes, cache scheme names and request type codes.
 */
package com.jalvedex.base;

/**
 * Connection type
 */
public class GameConstants {
  private GameConstants() {/* non instantiatable */
  }

  /**
   * Connection type codes: 0 selects HTTP and 1 selects TCP.
   */
  public final static int CONNECTION_HTTP = 0;

  public final static int CONNECTION_TCP = 1;

  /**
   * Maximum HTTP connection number
   */
  public final static int K_HTTP_CONNECTION_MAX = 4;

  /**
   * TCP connection timeout.
   */
  public final static int K_TCP_CONNECTION_TIMEOUT = 60000;

  /**
   * Maximum concurrent TCP request number.
   */
  public final static int K_TCP_REQUEST_MAX = 2;

  public final static int K_HTTP_CONNECTION_TIMEOUT = 15000;

  /*
   * prefix
   */
  public final static String CONTENT_WEB_BUNDLE_PREFIX = "file:///android_asset/";

  /**
   * Unlike the other prefixes this one is not final, so code can reassign it at runtime.
   */
  public static String CONTENT_WEB_CACHE_PREFIX = "content://com.jalvedex.package.webcache/cache/";

  /*
   * Scheme
   */
  public final static String PROTOCOL_CACHE_PREFIX = "\"papaya_cache";

  public final static String PROTOCOL_CACHE_BUNDLE = "papaya_cache_bundle";

  public final static String PROTOCOL_CACHE_CSS = "papaya_cache_css";

  public final static String PROTOCOL_CACHE_CDN = "papaya_cache_cdn";

  public final static String PROTOCOL_CACHE_FILE = "papaya_cache_file";

  /**
   * Request type codes 0 to 2 for file, CSS and form requests.
   */
  public final static int REQUEST_FILE = 0;
  public final static int REQUEST_CSS = 1;
  public final static int REQUEST_FORM = 2;

}
