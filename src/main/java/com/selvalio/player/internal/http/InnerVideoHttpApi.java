/*
 * Holds one shared instance carrying the video-info request address and an rkey field, a random
 * client id fixed for the process, a token derived from that id, and a builder that puts the
 * request fields into one JSON string.
 */
package com.selvalio.player.internal.http;

import com.selvalio.common.util.Md5;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * The video-info server's address and request body, and the identity of this client.
 */
public final class InnerVideoHttpApi {
    private static final InnerVideoHttpApi instance = new InnerVideoHttpApi();
    /**
     * Made once when the class loads, so every caller in the process sees the same id.
     */
    private static final String clientId = UUID.randomUUID().toString();

    public String url = "http://video.streaming.example/GetVideoInfo";
    public String rkey;

    private InnerVideoHttpApi() {
    }

    public static InnerVideoHttpApi getInstance() {
        return instance;
    }

    /** An id made once per process. */
    public static String getClientId() {
        return clientId;
    }

    /** The lower-case MD5 of the client id. */
    public static String getClientToken() {
        // Lower-cased because the MD5 helper returns upper-case hex, as the tests show.
        return Md5.getMD5ofStr(clientId).toLowerCase();
    }

    /**
     * Each argument becomes one key; org.json drops a key whose value is null, so null arguments
     * are left out of the body.
     */
    public static String buildRequestBody(String domain, String filePath, String clientId, String clientToken,
                                          String timestamp, String version, String rkey) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("domain", domain);
        body.put("file_path", filePath);
        body.put("client_id", clientId);
        body.put("client_token", clientToken);
        body.put("timestamp", timestamp);
        body.put("version", version);
        body.put("rkey", rkey);
        return body.toString();
    }
}
