/*
 * Stand-in for the store's web API, served on this machine's loopback address.
 * Usage: StoreApiServer PORT KEY PAYMENTS_JSON. KEY has the plug-in's ServerId.PrivateKey.PublicKey
 * form; PAYMENTS_JSON holds an array of pending payments ({id, action, username, hytale_username,
 * cmds: [{id, str, state}]}). /v1/store/server/{id}/commands?time=T answers 403 unless {id} and the
 * Authorization header match the key. A GET lists the payments that still hold a command not
 * reported Executed; a POST of {payId: {action, cmds: {cmdId: status}}} records the Executed ones.
 */
package com.solrora.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StoreApiServer {

    private final String[] key;
    private final JsonArray payments;
    /** "payId/cmdId" of each command reported Executed. */
    private final Set<String> executed = ConcurrentHashMap.newKeySet();

    private StoreApiServer(String[] key, JsonArray payments) {
        this.key = key;
        this.payments = payments;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
        System.out.println("Store API stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts serving on the loopback port (0 picks a free one). */
    public static HttpServer start(int port, String key, Path paymentsFile) throws IOException {
        StoreApiServer store = new StoreApiServer(key.split("\\."),
                JsonParser.parseString(Files.readString(paymentsFile)).getAsJsonArray());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/store/server/", store::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer = "";
        int status = 405;
        if (!authorized(exchange)) {
            status = 403;
        } else if (exchange.getRequestMethod().equals("GET")) {
            status = 200;
            answer = pending().toString();
        } else if (exchange.getRequestMethod().equals("POST")) {
            System.out.println("Store received: " + body);
            for (Map.Entry<String, JsonElement> pay : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                for (Map.Entry<String, JsonElement> cmd : pay.getValue().getAsJsonObject().getAsJsonObject("cmds").entrySet()) {
                    if (cmd.getValue().getAsString().equals("Executed")) executed.add(pay.getKey() + "/" + cmd.getKey());
                }
            }
            status = 200;
        }
        System.out.println("Store: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonArray pending() {
        JsonArray result = new JsonArray();
        for (JsonElement payment : payments) {
            String payId = payment.getAsJsonObject().get("id").getAsString();
            for (JsonElement cmd : payment.getAsJsonObject().getAsJsonArray("cmds")) {
                if (!executed.contains(payId + "/" + cmd.getAsJsonObject().get("id").getAsString())) {
                    result.add(payment);
                    break;
                }
            }
        }
        return result;
    }

    /** The path names the server id after its first 's'; the header carries the token for time T. */
    private boolean authorized(HttpExchange exchange) {
        String serverId = key[0].contains("s") ? key[0].split("s", 2)[1] : key[0];
        String query = exchange.getRequestURI().getQuery();
        if (!exchange.getRequestURI().getPath().equals("/v1/store/server/" + serverId + "/commands")
                || query == null || !query.startsWith("time=")) {
            return false;
        }
        String token = token(key[0] + key[2] + query.substring("time=".length()));
        return ("Bearer SERVER_KEY:" + token).equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    /** Base64 of the lower-case hex HMAC-SHA256 of message, keyed with the private key, all ASCII. */
    private String token(String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key[1].getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
            String hex = HexFormat.of().formatHex(mac.doFinal(message.getBytes(StandardCharsets.US_ASCII)));
            return Base64.getEncoder().encodeToString(hex.getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
