/*
 * Rules are added through chained reply calls, handle matches each request on the server's own
 * threads, and count lets a test see how many requests reached the server. Binding port 0 lets the
 * system pick a free port. Because jie.http.base is a JVM-wide property, the most recently built
 * server receives every later request made through JieHttpClient.
 */
package com.evsafen.bus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tests' local HTTP server, with jie.http.base pointed at it. A request is answered by the
 * first rule all of whose parts stand in its decoded host/path?query and body; anything else gets
 * 503. JSON bodies are written with ' for ".
 */
public class BusServer implements HttpHandler {

    /**
     * Insertion order decides which rule wins; adding an equal parts list again replaces its body
     * but keeps its place.
     */
    private final Map<List<String>, String> rules = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Synchronized because handle runs on server threads while tests call count.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public BusServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        System.setProperty("jie.http.base", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    public BusServer reply(String json, String... parts) {
        rules.put(Arrays.asList(parts), json.replace('\'', '"'));
        return this;
    }

    /**
     * How many requests so far held text.
     */
    public long count(String text) {
        long count = 0;
        // Iterating a synchronized list requires holding its lock.
        synchronized (requests) {
            for (String request : requests) {
                if (request.contains(text)) count++;
            }
        }
        return count;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        // getPath and getQuery return decoded text, so rule parts can hold raw Chinese; when there
        // is no query, the text null follows the question mark.
        String request = uri.getPath() + "?" + uri.getQuery() + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(request);
        String body = null;
        synchronized (rules) {
            for (Map.Entry<List<String>, String> rule : rules.entrySet()) {
                // The body == null test keeps the first match even though the loop runs to the
                // end.
                if (body == null && containsAll(request, rule.getKey())) {
                    body = rule.getValue();
                }
            }
        }
        byte[] bytes = (body == null ? "down" : body).getBytes(StandardCharsets.UTF_8);
        // Unmatched requests get 503, which JieHttpClient reports as the failure HTTP 503.
        exchange.sendResponseHeaders(body == null ? 503 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean containsAll(String request, List<String> parts) {
        for (String part : parts) {
            if (!request.contains(part)) return false;
        }
        return true;
    }
}
