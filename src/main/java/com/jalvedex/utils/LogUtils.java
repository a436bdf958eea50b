package com.jalvedex.utils;

import android.util.Log;

import com.jalvedex.base.EngineConfig;

/**
 * The engine's log, under EngineConfig.TAG. A message without args is logged as it is.
 */
public class LogUtils {
  /** Whether debug logs are on: log.tag.papaya set to DEBUG or lower. */
  public static final boolean D = Log.isLoggable(EngineConfig.TAG, Log.DEBUG);

  private static String format(String format, Object... args) {
    return args.length == 0 ? format : String.format(format, args);
  }

  public static void d(String format, Object... args) {
    Log.d(EngineConfig.TAG, format(format, args));
  }

  public static void i(String format, Object... args) {
    Log.i(EngineConfig.TAG, format(format, args));
  }

  public static void w(String format, Object... args) {
    Log.w(EngineConfig.TAG, format(format, args));
  }

  public static void e(String format, Object... args) {
    Log.e(EngineConfig.TAG, format(format, args));
  }
}
