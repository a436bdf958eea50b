/*
 * Stand-in for the AppFlood ad SDK, which is not rebuilt here: it shows no ads and only logs that
 * it was started and stopped.
 */
package com.appflood;

import android.content.Context;
import android.util.Log;

public class AppFlood {
  public static void initialize(Context context, String appId, String secret, int adTypes) {
    Log.i("AppFlood", "initialize " + appId + ", ad types " + adTypes);
  }

  public static void destroy() {
    Log.i("AppFlood", "destroy");
  }
}
