package com.jalvedex.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LangUtils {
  public static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }

  /** The number in s, or fallback when s is missing or no number. */
  public static int intValue(String s, int fallback) {
    try {
      return Integer.parseInt(s.trim());
    } catch (RuntimeException e) {
      return fallback;
    }
  }

  /** The JSON object in s; an empty one when s holds none. */
  public static JSONObject parseJsonObject(String s) {
    try {
      return new JSONObject(s);
    } catch (JSONException e) {
      LogUtils.w("not a JSON object: %s", s);
      return new JSONObject();
    }
  }
}
