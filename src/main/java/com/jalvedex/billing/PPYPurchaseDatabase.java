/*
 * Stores Amazon purchase records in a SQLite table keyed by request id, with one column per
 * AmazonIAPData field, tagged with the user id given at construction. getAmazonFromDB rebuilds
 * that user's records field by field, and deletePurchase removes a record by request id alone.
 */
package com.jalvedex.billing;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.amazon.inapp.purchasing.Item;
import com.jalvedex.amazon.AmazonIAPData;
import com.jalvedex.base.EngineManager;

/** The Amazon purchases stored and not yet confirmed by the game server, per user. */
public class PPYPurchaseDatabase extends SQLiteOpenHelper {
	private final int uid;

	public PPYPurchaseDatabase(int uid) {
		super(EngineManager.getApplicationContext(), "ppy_amazon.db", null, 1);
		this.uid = uid;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE purchases (request_id TEXT PRIMARY KEY, uid INTEGER,"
				+ " amz_user TEXT, token TEXT, item_type TEXT, sku TEXT, appid TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insertPurchase(AmazonIAPData data) {
		ContentValues values = new ContentValues();
		values.put("request_id", data.getRequestID());
		values.put("uid", uid);
		values.put("amz_user", data.getAmz_userID());
		values.put("token", data.getToken());
		// The item type is stored by its enum name and read back with valueOf; a null type is
		// stored as NULL.
		values.put("item_type", data.getItemType() == null ? null : data.getItemType().name());
		values.put("sku", data.getSKU());
		values.put("appid", data.getAppid());
		// Replace on conflict: storing the same request id again overwrites the whole row, uid
		// included, so there is at most one row per request id.
		getWritableDatabase().insertWithOnConflict("purchases", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** The stored purchases of this user, or null when none is stored. */
	public AmazonIAPData[] getAmazonFromDB() {
		Cursor c = getReadableDatabase().query("purchases", new String[] { "request_id",
				"amz_user", "token", "item_type", "sku", "appid" }, "uid = ?",
				new String[] { String.valueOf(uid) }, null, null, null);
		try {
			// Unlike PPYBillingDatabase, finding no rows gives null rather than an empty array, so
			// callers have to check for null.
			if (c.getCount() == 0) {
				return null;
			}
			AmazonIAPData[] list = new AmazonIAPData[c.getCount()];
			for (int i = 0; c.moveToNext(); i++) {
				AmazonIAPData data = new AmazonIAPData();
				data.setRequestID(c.getString(0));
				// uid is not read back from a column; it is this database's own uid, which the
				// query has already matched.
				data.setUserID(uid);
				data.setAmz_userID(c.getString(1));
				data.setToken(c.getString(2));
				// A stored name that matches no Item.ItemType constant makes valueOf throw
				// IllegalArgumentException.
				data.setItemType(c.isNull(3) ? null : Item.ItemType.valueOf(c.getString(3)));
				data.setSKU(c.getString(4));
				data.setAppid(c.getString(5));
				list[i] = data;
			}
			return list;
		} finally {
			c.close();
		}
	}

	public void deletePurchase(String requestId) {
		// Deletes by request id whatever the uid, unlike the Play database's delete.
		getWritableDatabase().delete("purchases", "request_id = ?", new String[] { requestId });
	}
}
