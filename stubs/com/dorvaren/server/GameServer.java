/*
 * Stand-in for the game's server, which is not rebuilt: it answers the two billings' purchase
 * requests on a loopback port, Base64 of the UTF-8 JSON as IOUtils.decrypt expects. It checks no
 * signature. received holds the requests it was sent.
 */
package com.dorvaren.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
  public final List<String> received = new CopyOnWriteArrayList<>();
  private final HttpServer server;

  public GameServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    received.add(exchange.getRequestURI().toString());
    Map<String, String> query = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      String[] kv = pair.split("=", 2);
      query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
    }
    JSONObject answer;
    try {
      answer = exchange.getRequestURI().getPath().endsWith("/amazon") ? amazon(query) : google(query);
    } catch (JSONException e) {
      answer = failure("unreadable purchase: " + e.getMessage());
    }
    byte[] body = Base64.getEncoder().encode(answer.toString().getBytes(StandardCharsets.UTF_8));
    exchange.sendResponseHeaders(200, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  /** A payment for each order of the signed data. */
  private static JSONObject google(Map<String, String> query) throws JSONException {
    JSONArray orders = new JSONObject(query.getOrDefault("data", "{}")).optJSONArray("orders");
    if (orders == null || orders.length() == 0) {
      return failure("the signed data holds no order");
    }
    JSONArray payments = new JSONArray();
    for (int i = 0; i < orders.length(); i++) {
      JSONObject order = orders.getJSONObject(i);
      payments.put(new JSONObject().put("orderId", order.getString("orderId"))
          .put("itemId", order.getString("productId"))
          .put("state", order.getInt("purchaseState")));
    }
    return new JSONObject().put("status", 0).put("payments", payments);
  }

  private static JSONObject amazon(Map<String, String> query) throws JSONException {
    if (query.getOrDefault("token", "").isEmpty()) {
      return failure("the purchase has no receipt token");
    }
    return new JSONObject().put("status", 0);
  }

  private static JSONObject failure(String error) {
    return new JSONObject(Map.of("status", -1, "error", error));
  }
}
