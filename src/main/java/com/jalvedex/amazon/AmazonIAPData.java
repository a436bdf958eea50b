/*
 * Holds one Amazon purchase record and turns it into the game server request that confirms it.
 * Fields are filled one by one through setters, by the observer or by PPYPurchaseDatabase when it
 * reads rows back. getURL builds the query from whatever the fields hold at that moment. The copy
 * constructor copies each field, so later setter calls on one object do not show in the other.
 */
package com.jalvedex.amazon;

import com.amazon.inapp.purchasing.Item;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** An Amazon purchase as the AmazonObserver fills it, and the game server request for it. */
public class AmazonIAPData {
	private String amz_userID;
	private String requestID;
	private int userID;
	private String token;
	private Item.ItemType itemType;
	private String sku;
	private String appid;

	public AmazonIAPData() {
	}

	public AmazonIAPData(AmazonIAPData other) {
		amz_userID = other.amz_userID;
		requestID = other.requestID;
		userID = other.userID;
		token = other.token;
		itemType = other.itemType;
		sku = other.sku;
		appid = other.appid;
	}

	/** The server request for this record, a path and query relative to base_url. */
	public String getURL() {
		// Each text value is URL-encoded and a null one becomes an empty parameter, so a record
		// with no token yields "&token=&sku=...". userID is an int and goes in as its decimal
		// digits, which is 0 when it was never set.
		return "purchase/amazon?request=" + encode(requestID) + "&token=" + encode(token)
				+ "&sku=" + encode(sku) + "&type=" + encode(itemType == null ? null : itemType.name())
				+ "&user=" + userID + "&amz_user=" + encode(amz_userID) + "&appid=" + encode(appid);
	}

	private static String encode(String value) {
		return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	public String getAmz_userID() {
		return amz_userID;
	}

	public void setAmz_userID(String amz_userID) {
		this.amz_userID = amz_userID;
	}

	public String getRequestID() {
		return requestID;
	}

	public void setRequestID(String requestID) {
		this.requestID = requestID;
	}

	/**
	 * There is no getter for userID; it is read only inside getURL.
	 */
	public void setUserID(int userID) {
		this.userID = userID;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Item.ItemType getItemType() {
		return itemType;
	}

	public void setItemType(Item.ItemType itemType) {
		this.itemType = itemType;
	}

	public String getSKU() {
		return sku;
	}

	public void setSKU(String sku) {
		this.sku = sku;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}
}
