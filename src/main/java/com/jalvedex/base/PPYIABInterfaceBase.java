package com.jalvedex.base;

import com.jalvedex.http.WebDispatcher;
import com.jalvedex.utils.LogUtils;

import java.net.MalformedURLException;
import java.net.URL;

/** Sends purchase requests to the game server at EngineConfig.BASE_URL. */
public class PPYIABInterfaceBase {
  public static interface IABDelegate {
    public void onIABFinished(boolean success, String requestId, String response);
  }

  private static PPYIABInterfaceBase instance;

  public static synchronized PPYIABInterfaceBase getInstance() {
    if (instance == null) instance = new PPYIABInterfaceBase();
    return instance;
  }

  /**
   * Sends base_url + url and tells the delegate on the UI thread: the body on success, null when
   * the request fails.
   */
  public void purchaseRequest(String url, final String requestId, final IABDelegate delegate) {
    URL u;
    try {
      u = new URL(EngineConfig.BASE_URL + url);
    } catch (MalformedURLException e) {
      LogUtils.e("invalid purchase url: %s", url);
      delegate.onIABFinished(false, requestId, null);
      return;
    }
    EngineManager.getDispatcher().send(u, new WebDispatcher.Delegate() {
      public void onRequestFinished(boolean success, String body) {
        delegate.onIABFinished(success, requestId, body);
      }
    });
  }
}
