package com.jalvedex.base;

import android.content.Context;

/** The app's resources that the engine names. */
public class RR {
  /** The app's string resource ppy_<name>. */
  public static String getString(String name) {
    Context ctx = EngineManager.getApplicationContext();
    return ctx.getString(
        ctx.getResources().getIdentifier("ppy_" + name, "string", ctx.getPackageName()));
  }
}
