// Stand-in for the detection service, which can't be had: a small HTTP server on loopback, at the port
// it is given (0 for a free one). /token issues a token and a random list of action IDs for a businessId,
// /check passes a token that it issued once the actions done match that list, and /event keeps reports.
package com.netease.nis.alivedetected.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class DetectionService {
    private final HttpServer server;
    private final Map<String, String> issued = new ConcurrentHashMap<>();
    /** Event reports in the order they arrived. */
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();

    public DetectionService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/token", exchange -> answer(exchange, this::token));
        server.createContext("/check", exchange -> answer(exchange, this::check));
        server.createContext("/event", exchange -> answer(exchange, event -> {
            events.add(event);
            return new JSONObject();
        }));
        server.start();
    }

    public String getHost() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject token(JSONObject request) {
        String businessId = request.getString("businessId");
        if (businessId == null || businessId.isEmpty()) {
            return null;
        }
        List<String> ids = new ArrayList<>(Arrays.asList("1", "2", "3", "4"));
        Collections.shuffle(ids);
        String actions = String.join("", ids.subList(0, 1 + (int) (Math.random() * 3)));
        String token = UUID.randomUUID().toString().replace("-", "");
        issued.put(token, actions);
        JSONObject result = new JSONObject();
        result.put("token", token);
        result.put("actions", actions);
        return result;
    }

    private JSONObject check(JSONObject request) {
        String token = request.getString("token");
        String actions = token == null ? null : issued.remove(token);
        JSONObject result = new JSONObject();
        result.put("isPassed", actions != null && actions.equals(request.getString("actions")));
        return result;
    }

    private static void answer(HttpExchange exchange, Function<JSONObject, JSONObject> handler) throws IOException {
        JSONObject result;
        try (InputStream in = exchange.getRequestBody()) {
            result = handler.apply(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        byte[] body = result == null ? new byte[0] : result.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(result == null ? 400 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
