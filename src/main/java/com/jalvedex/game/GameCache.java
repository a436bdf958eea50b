/*
 * Opens the named private SQLite database in initCache and closes it in close. Calling close
 * before initCache, or twice, does nothing.
 */
package com.jalvedex.game;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/** The game's cache database under the given name. */
public class GameCache {
  private final String name;
  private final Context context;
  private SQLiteDatabase db;

  public GameCache(String name, Context context) {
    this.name = name;
    this.context = context;
  }

  public void initCache() {
    db = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
  }

  public void close() {
    if (db != null) {
      db.close();
      db = null;
    }
  }
}
