/*
 * Keeps Play purchases in a SQLite table keyed by their random secret and scoped to the user id
 * given at construction, which inserts tag and lists and deletes filter by. Rows come back as
 * PPYPurchases through its package-private constructor, so a stored request keeps its secret when
 * it is read again.
 */
package com.jalvedex.billing;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalvedex.base.EngineManager;

/** The Play purchases sent to the game server and not yet confirmed, per user. */
public class PPYBillingDatabase extends SQLiteOpenHelper {
	private final String uid;

	public PPYBillingDatabase(int uid) {
		super(EngineManager.getApplicationContext(), "ppy_billing.db", null, 1);
		// Kept as text because the queries bind their arguments as strings; the INTEGER column's
		// affinity stores the inserted text as a number.
		this.uid = String.valueOf(uid);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE purchases (secret INTEGER PRIMARY KEY, uid INTEGER, param TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insertPurchase(PPYPurchases purchase) {
		ContentValues values = new ContentValues();
		values.put("secret", purchase.getSecret());
		values.put("uid", uid);
		values.put("param", purchase.getParam());
		// A plain insert: a secret that is already stored makes insert return -1, and no row is
		// added.
		getWritableDatabase().insert("purchases", null, values);
	}

	/** The stored purchases of this user; an empty array when none. */
	public PPYPurchases[] getPurchaseList() {
		Cursor c = getReadableDatabase().query("purchases", new String[] { "secret", "param" },
				"uid = ?", new String[] { uid }, null, null, null);
		try {
			PPYPurchases[] list = new PPYPurchases[c.getCount()];
			// The array is sized by getCount, so it holds exactly the rows found, in cursor order.
			for (int i = 0; c.moveToNext(); i++) {
				list[i] = new PPYPurchases(c.getLong(0), c.getString(1));
			}
			return list;
		} finally {
			c.close();
		}
	}

	public void deletePurchase(long secret) {
		// Deletes only when both the secret and the uid match, so another user's row with that
		// secret stays.
		getWritableDatabase().delete("purchases", "secret = ? AND uid = ?",
				new String[] { String.valueOf(secret), uid });
	}
}
