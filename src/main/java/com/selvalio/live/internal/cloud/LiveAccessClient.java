/*
 * Posts a SecretKeyDataModel request as JSON to the access endpoint and fills the same model from
 * the reply.
 */
package com.selvalio.live.internal.cloud;

import com.selvalio.common.logger.L;
import com.selvalio.common.util.OkHttpUtil;
import com.selvalio.live.internal.model.SecretKeyDataModel;

import java.io.IOException;
import java.util.List;

public class LiveAccessClient {
    private static String accessUrl = "https://access.streaming.example/GetLiveAccess";
    private static LiveAccessClient instance = null;

    public static LiveAccessClient getInstance() {
        if (instance == null) {
            synchronized (LiveAccessClient.class) {
                if (instance == null) {
                    instance = new LiveAccessClient();
                }
            }
        }
        return instance;
    }

    /**
     * Static, so it needs no instance. IOException from the post propagates, while a malformed
     * reply only leaves successful false in the returned model.
     */
    public static SecretKeyDataModel requestAccess(String domain, String action, List originIpList, String version, String timestamp, String signature) throws IOException {
        SecretKeyDataModel model = new SecretKeyDataModel(domain, action, originIpList, version, timestamp, signature);

        String modelJson = OkHttpUtil.postJson(accessUrl, model.toJson());
        L.d("UEasyStreaming", "lifecycle->key->"+modelJson);
        model.parseResponse(modelJson);
        return model;
    }
}
