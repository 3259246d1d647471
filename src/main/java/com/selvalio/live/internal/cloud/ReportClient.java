/*
 * Sends one statistics report as an HTTP GET whose query string is built from a ReportData's
 * fields. Optional string fields are left out when null or empty, and the rest are always
 * included.
 */
package com.selvalio.live.internal.cloud;

import android.text.TextUtils;

import com.selvalio.common.logger.L;
import com.selvalio.common.util.OkHttpUtil;
import com.selvalio.live.internal.model.ReportData;

import java.io.IOException;

public class ReportClient {
    private static String reportUrl = "http://report.streaming-stats.example:8080/report";
    private static ReportClient instance = null;

    public static ReportClient getInstance() {
        if (instance == null) {
            synchronized (ReportClient.class) {
                if (instance == null) {
                    instance = new ReportClient();
                }
            }
        }
        return instance;
    }

    /**
     * Returns true when the GET call does not throw. The response is neither read nor checked, and
     * only an IOException yields false.
     */
    public static boolean sendReport(ReportData data){
        try{
            // The query starts right after "?" and every pair ends in "&", so the URL always ends
            // with a trailing "&", for example "...report?vid=a&step=1&platform=...&bt=0&".
            StringBuilder sb = new StringBuilder(reportUrl);
            sb.append("?");
            StringBuilder kvBuilder = new StringBuilder();
            if (!TextUtils.isEmpty(data.vid)) {
                kvBuilder.append("vid=")
                        .append(data.vid)
                        .append("&");
            }
            if (!TextUtils.isEmpty(data.host)) {
                kvBuilder.append("host=")
                        .append(data.host)
                        .append("&");
            }
            // step, platform, protocol, network, bi and bt are appended without an emptiness
            // check, so they appear even when null (as "null").
            kvBuilder.append("step=")
                    .append(data.step)
                    .append("&");
            if (!TextUtils.isEmpty(data.loc)) {
                kvBuilder.append("loc=")
                        .append(data.loc)
                        .append("&");
            }
            if (!TextUtils.isEmpty(data.pid)) {
                kvBuilder.append("pid=")
                        .append(data.pid)
                        .append("&");
            }
            if (!TextUtils.isEmpty(data.version)) {
                kvBuilder.append("version=")
                        .append(data.version)
                        .append("&");
            }
            if (!TextUtils.isEmpty(data.env)) {
                kvBuilder.append("env=")
                        .append(data.env)
                        .append("&");
            }
            if (!TextUtils.isEmpty(data.cmid)) {
                kvBuilder.append("cmid=")
                        .append(data.cmid)
                        .append("&");
            }
            kvBuilder.append("platform=")
                    .append(data.platform)
                    .append("&");
            if (!TextUtils.isEmpty(data.timestamp)) {
                kvBuilder.append("timestamp=")
                        .append(data.timestamp)
                        .append("&");
            }
            kvBuilder.append("protocol=")
                    .append(data.protocol)
                    .append("&");
            kvBuilder.append("network=")
                    .append(data.network)
                    .append("&");
            if (!TextUtils.isEmpty(data.val)) {
                kvBuilder.append("val=")
                        .append(data.val)
                        .append("&");
            }
            kvBuilder.append("bi=")
                    .append(data.bi)
                    .append("&");
            kvBuilder.append("bt=")
                    .append(data.bt)
                    .append("&");
            if (!TextUtils.isEmpty(data.val1)) {
                kvBuilder.append("val1=")
                        .append(data.val1)
                        .append("&");
            }

            if (!TextUtils.isEmpty(data.val2)) {
                kvBuilder.append("val2=")
                        .append(data.val2)
                        .append("&");
            }

            sb.append(kvBuilder.toString());


            // The query values are concatenated as they are; no encoding happens in this method.
            OkHttpUtil.get(sb.toString());
            return true;
        } catch (IOException e) {
            L.d("UEasyStreaming", "post report failed");
        }

        return false;
    }
}
