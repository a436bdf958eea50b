package com.jalvedex.billing;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * A Play purchase to verify: the game server request for it, and the secret that is both its
 * request id and the key of its stored row.
 */
public class PPYPurchases {
	private static final SecureRandom random = new SecureRandom();

	private final long secret;
	private final String param;

	public PPYPurchases(String data, String signature, HashMap<String, JSONStringer> payments) {
		StringBuilder pl = new StringBuilder("{");
		for (Map.Entry<String, JSONStringer> e : payments.entrySet()) {
			if (pl.length() > 1) {
				pl.append(',');
			}
			pl.append(JSONObject.quote(e.getKey())).append(':').append(e.getValue());
		}
		secret = random.nextLong() & Long.MAX_VALUE;
		param = "purchase/google?data=" + encode(data) + "&signature=" + encode(signature)
				+ "&payments=" + encode(pl.append('}').toString());
	}

	/** A purchase read back from PPYBillingDatabase. */
	PPYPurchases(long secret, String param) {
		this.secret = secret;
		this.param = param;
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/** The server request, a path and query relative to base_url. */
	public String getParam() {
		return param;
	}

	public long getSecret() {
		return secret;
	}
}
