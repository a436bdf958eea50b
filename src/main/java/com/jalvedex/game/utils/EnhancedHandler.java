package com.jalvedex.game.utils;

import android.os.Handler;
import android.os.Looper;

/** A Handler on the main looper. */
public class EnhancedHandler extends Handler {
  public EnhancedHandler() {
    super(Looper.getMainLooper());
  }

  /** Runs r at once when called on the handler's thread, else posts it. */
  public void runInHandlerThread(Runnable r) {
    if (Looper.myLooper() == getLooper()) {
      r.run();
    } else {
      post(r);
    }
  }
}
