/*
 * Carries a live-access request (domain, action, origin IPs, version, timestamp, signature) and
 * the server's reply. toJson builds the request body; parseResponse reads retcode, message and the
 * optimal IP list into the same object. computeSignature derives the signature from an access key,
 * the action and the timestamp.
 */
package com.selvalio.live.internal.model;

import com.selvalio.common.logger.L;
import com.selvalio.common.util.Md5;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SecretKeyDataModel implements Serializable {

    // from user input
    private String domain;
    private String action;
    private List originIpList = new ArrayList();

    private String version;
    private String timestamp;
    private String signature;

    // from server
    private List optimalIpList = new ArrayList();
    private int retCode;

    public String message;
    public boolean successful = false;

    /**
     * A null or empty originIpList leaves the internal list empty; otherwise its entries are
     * copied.
     */
    public SecretKeyDataModel(String domain, String action, List originIpList, String version, String timestamp, String signature) {
        this.domain = domain;
        this.action = action;
        if (originIpList != null && originIpList.size() > 0) {
            this.originIpList.clear();
            this.originIpList.addAll(originIpList);
        }
        this.version = version;
        this.timestamp = timestamp;
        this.signature = signature;
    }

    /**
     * Emits origin-iplist as an array of {"ip": value} objects. Each element is cast to String
     * while iterating. On JSONException the trace is printed and whatever was built so far is
     * returned.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("domain", domain);
            json.put("action", action);
            json.put("timestamp", timestamp);
            json.put("signature", signature);
            json.put("version", version);

            JSONArray array = new JSONArray();
            for (String ip : (List<String>) originIpList) {
                JSONObject obj = new JSONObject();
                obj.put("ip", ip);
                array.put(obj);
            }
            json.put("origin-iplist", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * optInt reads a missing retcode as 0, so a reply without it counts as successful. Only a
     * retcode of 0 fills optimalIpList and sets successful. A JSONException also sets successful
     * to false.
     */
    public SecretKeyDataModel parseResponse(String response) {
        try {
            L.i("SecretkeyDataModel", toJson());
            JSONObject obj = new JSONObject(response);
            int retCode = obj.optInt("retcode");
            String message = obj.optString("message");

            this.retCode = retCode;
            this.message = message;
            if (this.retCode == 0) {
                JSONArray array = obj.optJSONArray("optimal-iplist");
                if (array != null) {
                    int length = array.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject ipObj = (JSONObject) array.get(i);
                        String ip = ipObj.optString("ip");
                        // Appends without clearing, so parsing twice on one model accumulates
                        // duplicate IPs.
                        optimalIpList.add(ip);
                    }
                }
                successful = true;
            } else {
                successful = false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            successful = false;
        }

        return this;
    }

    /**
     * The three parts are joined with no separator. For example, "k", "push" and "123" are hashed
     * as "kpush123".
     */
    public static synchronized String computeSignature(String accessKey, String action, String timestamp) {
        StringBuilder sb = new StringBuilder();
        sb.append(accessKey).append(action).append(timestamp);
        return Md5.getMD5ofStr(sb.toString());
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SecretkeyDataModel{");
        sb.append("action='").append(action).append('\'');
        sb.append(", domain='").append(domain).append('\'');
        sb.append(", originIpList=").append(originIpList);
        sb.append(", version='").append(version).append('\'');
        sb.append(", timestamp='").append(timestamp).append('\'');
        sb.append(", signature='").append(signature).append('\'');
        sb.append(", optimalIpList=").append(optimalIpList);
        sb.append(", retCode=").append(retCode);
        sb.append(", message='").append(message).append('\'');
        sb.append(", isSuccessed=").append(successful);
        sb.append('}');
        return sb.toString();
    }
}
