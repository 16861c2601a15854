package com.evsafen.ui.util;

import com.evsafen.ui.handler.JieResponse;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.BiConsumer;

/**
 * Asynchronous GET. A 2xx body goes to onSuccess as a String; an error status, a time-out or a
 * refused connection goes to onFailure with a short reason. When the system property
 * jie.http.base is set, scheme://host/path?query is sent to {base}/host/path?query instead.
 */
public class JieHttpClient {

    private static final int DEFAULT_TIMEOUT = 10000;

    /**
     * Every reply, of this client and of JieHttpClientPayload, is handed on from this one thread,
     * one at a time, as on a UI main thread.
     */
    private static final ExecutorService callbackThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "JieResponse");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static final HttpClient client = newClient();

    static HttpClient newClient() {
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    }

    public static void get(String url, JieResponse response) {
        get(url, response, DEFAULT_TIMEOUT);
    }

    public static void get(String url, JieResponse response, int timeoutMillis) {
        send(client, newRequest(url, timeoutMillis).GET().build(), response);
    }

    static HttpRequest.Builder newRequest(String url, int timeoutMillis) {
        return HttpRequest.newBuilder(toUri(url)).timeout(Duration.ofMillis(timeoutMillis));
    }

    /**
     * Applies jie.http.base, then percent-encodes, as UTF-8, every byte that may not stand in a
     * URI as it is (raw Chinese stop names, spaces, quotes). Existing escapes are kept.
     */
    static URI toUri(String url) {
        String base = System.getProperty("jie.http.base");
        if (base != null && !base.isEmpty()) {
            url = base + "/" + url.substring(url.indexOf("://") + 3);
        }
        StringBuilder encoded = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c > ' ' && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0) {
                encoded.append((char) c);
            } else {
                encoded.append(String.format("%%%02X", c));
            }
        }
        return URI.create(encoded.toString());
    }

    static void send(HttpClient httpClient, HttpRequest request, final JieResponse response) {
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .whenCompleteAsync(new BiConsumer<HttpResponse<String>, Throwable>() {
                    @Override
                    public void accept(HttpResponse<String> reply, Throwable error) {
                        if (error instanceof CompletionException && error.getCause() != null) {
                            error = error.getCause();
                        }
                        if (error != null) {
                            response.onFailure(error.toString());
                        } else if (reply.statusCode() / 100 == 2) {
                            response.onSuccess(reply.body());
                        } else {
                            response.onFailure("HTTP " + reply.statusCode());
                        }
                    }
                }, callbackThread);
    }
}
