/*
 * Sends GET or JSON POST requests through one shared OkHttpClient and returns the body as a
 * string. Both public calls build a Request and go through execute, which blocks the calling
 * thread.
 */
package com.selvalio.common.util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Blocking HTTP calls that return the response body; an unsuccessful status is an IOException.
 */
public final class OkHttpUtil {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client serves every call, with 10-second connect and read timeouts.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    private OkHttpUtil() {
    }

    public static String postJson(String url, String json) throws IOException {
        return execute(new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build());
    }

    public static String get(String url) throws IOException {
        return execute(new Request.Builder().url(url).get().build());
    }

    private static String execute(Request request) throws IOException {
        // try-with-resources closes the response after the body has been read in full; a status
        // outside 2xx throws with the code and URL in the message.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " from " + request.url());
            }
            return response.body().string();
        }
    }
}
