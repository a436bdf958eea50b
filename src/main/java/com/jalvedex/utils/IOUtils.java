package com.jalvedex.utils;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class IOUtils {
  /**
   * Reads key=value lines, split at the first '=', into the given map, or a new one when it is
   * null. Lines without '=' are skipped; the stream is closed.
   */
  public static Map<String, String> mapFromStream(InputStream in, Map<String, String> map)
      throws IOException {
    if (map == null) map = new HashMap<String, String>();
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    try {
      for (String line; (line = reader.readLine()) != null; ) {
        int eq = line.indexOf('=');
        if (eq > 0) map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
      }
    } finally {
      reader.close();
    }
    return map;
  }

  /** Undoes the encoding of the server's answers: Base64 of the UTF-8 text. */
  public static String decrypt(String text) {
    return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
  }
}
