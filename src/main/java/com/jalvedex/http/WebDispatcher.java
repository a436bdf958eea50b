/*
 * Each send queues a task on the shared worker pool. The task takes a semaphore permit, fetches
 * the URL, releases the permit and posts the result to the main-looper handler. Any failure,
 * including a non-200 status, a timeout or an interrupt while waiting for a permit, is logged and
 * reported as success false with a null body. onClose sets a volatile flag that the posted
 * callbacks check, so answers arriving after it are dropped, while requests already running still
 * finish.
 */
package com.jalvedex.http;

import com.jalvedex.base.EngineManager;
import com.jalvedex.base.GameConstants;
import com.jalvedex.game.utils.EnhancedHandler;
import com.jalvedex.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;

/**
 * Sends the engine's HTTP requests on EngineManager.papaya(), at most K_HTTP_CONNECTION_MAX at
 * once, and hands each answer back on the UI thread.
 */
public class WebDispatcher {
  public static interface Delegate {
    /** body is null when the request failed. */
    public void onRequestFinished(boolean success, String body);
  }

  private final Semaphore connections = new Semaphore(GameConstants.K_HTTP_CONNECTION_MAX);
  private final EnhancedHandler handler = new EnhancedHandler();
  private volatile boolean closed = false;

  public void send(final URL url, final Delegate delegate) {
    EngineManager.papaya().execute(new Runnable() {
      public void run() {
        String body = null;
        try {
          // An interrupt here, as when the pool is shut down, skips the fetch without a permit
          // being taken, so no release is owed.
          connections.acquire();
          try {
            body = fetch(url);
          } finally {
            connections.release();
          }
        } catch (Exception e) {
          LogUtils.w("request failed: %s, %s", url, e);
        }
        final String answer = body;
        handler.post(new Runnable() {
          public void run() {
            if (!closed) delegate.onRequestFinished(answer != null, answer);
          }
        });
      }
    });
  }

  private static String fetch(URL url) throws IOException {
    HttpURLConnection c = (HttpURLConnection) url.openConnection();
    c.setConnectTimeout(GameConstants.K_HTTP_CONNECTION_TIMEOUT);
    c.setReadTimeout(GameConstants.K_HTTP_CONNECTION_TIMEOUT);
    try {
      // Only 200 counts as success; any other status, even another 2xx, is thrown as an
      // IOException and reported as a failure.
      if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + c.getResponseCode());
      }
      InputStream in = c.getInputStream();
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } finally {
      c.disconnect();
    }
  }

  /** Drops the answers still pending. */
  public void onClose() {
    closed = true;
  }
}
