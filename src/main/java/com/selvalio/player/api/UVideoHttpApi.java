/*
 * Static entry point that fetches a video's description from the cloud service. getVideoInfo
 * builds a signed JSON request from client credentials, a timestamp and a key taken from native
 * code, and posts it through OkHttpUtil. getVideoInfoFromCloud wraps that call and turns the reply
 * into a UVideoInfo, returning null instead of throwing.
 */
package com.selvalio.player.api;

import com.selvalio.common.util.OkHttpUtil;
import com.selvalio.common.util.StringUtil;
import com.selvalio.player.internal.DrmUtil;
import com.selvalio.player.internal.http.InnerVideoHttpApi;

public class UVideoHttpApi {
    /**
     * One shared instance, fetched once when the class loads; it supplies the service URL and
     * holds the key value that every request writes.
     */
    private static InnerVideoHttpApi innerVideoHttpApi;
    public static final String TAG = "UVideoHttpApi";

    static {
        innerVideoHttpApi = InnerVideoHttpApi.getInstance();
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private UVideoHttpApi() {
    }

    /**
     * Takes the current time in milliseconds as the request timestamp. Any network or encoding
     * failure is thrown to the caller.
     */
    public static String getVideoInfo(String domain, String filePath) throws Exception {
        InnerVideoHttpApi httpApi = innerVideoHttpApi;
        long timestamp = System.currentTimeMillis();
        String url = httpApi.url;
        String clientId = InnerVideoHttpApi.getClientId();
        String clientToken = InnerVideoHttpApi.getClientToken();
        String timestampText = String.valueOf(timestamp);
        // The key is stored on the shared instance before it is passed into the request body, so
        // that field always holds the key from the latest request.
        httpApi.rkey = StringUtil.hex2ByteString(DrmUtil.native_get_rkey());
        return OkHttpUtil.postJson(url, InnerVideoHttpApi.buildRequestBody(domain, filePath, clientId, clientToken,
                timestampText, "1.3.3", httpApi.rkey));
    }

    /**
     * Returns null when the request throws or the reply is not a JSON object. A service error code
     * still returns an object whose isLoadSuccess is false.
     */
    public static UVideoInfo getVideoInfoFromCloud(String domain, String filePath) {
        UVideoInfo videoInfo = null;
        try {
            String content = getVideoInfo(domain, filePath);
            videoInfo = UVideoInfo.parse(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return videoInfo;
    }
}
