package com.dorvaren.slots.moarbile;

import android.util.Log;

import com.jalvedex.base.EngineConfig;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs MainActivity under Robolectric, which is the host here, with the stand-ins it
 * talks to, prints what the app logs, stops the activity and exits.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(StartApp.class);
    for (Failure failure : result.getFailures()) {
      System.out.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    ShadowLog.stream = System.out;
    ShadowLog.setLoggable(EngineConfig.TAG, Log.DEBUG);
    new AppHost().stop();
  }
}
