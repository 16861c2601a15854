/*
 * Builds a POST with a UTF-8 body and the caller's headers through JieHttpClient's request
 * builder, then hands it to JieHttpClient.send with whichever client is current.
 */
package com.evsafen.ui.util;

import com.evsafen.ui.handler.JieResponse;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Asynchronous POST, replying and honouring jie.http.base as JieHttpClient does.
 */
public class JieHttpClientPayload {

    /**
     * Not final, so renewClient can replace it between posts.
     */
    private static HttpClient client = JieHttpClient.newClient();

    /**
     * Called before each post: later posts go through a fresh client.
     */
    public static void renewClient() {
        client = JieHttpClient.newClient();
    }

    public static void post(String url, HashMap<String, String> headers, String body, JieResponse response, int timeoutMillis) {
        HttpRequest.Builder request = JieHttpClient.newRequest(url, timeoutMillis)
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        // Each map entry adds one header; a null map throws here before anything is sent.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        // client is read at this point, so a renewClient call affects only posts made after it.
        JieHttpClient.send(client, request.build(), response);
    }
}
