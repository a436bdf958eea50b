package com.jalvedex.game;

import java.net.MalformedURLException;
import java.net.URL;

public class GameUtils {
  /** The URL of the text, or null when the text is none. */
  public static URL url(String s) {
    try {
      return new URL(s);
    } catch (MalformedURLException e) {
      return null;
    }
  }
}
