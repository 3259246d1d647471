/*
 * Adapts a stream's AVOptions to the current device before encoding starts. adaptConfig first
 * picks default camera rotation angles from the encoder type and capture orientation. It then
 * overlays values from a cloud config cached in SharedPreferences, derives the RTMP tcUrl for
 * x264, and swaps output width and height for portrait MediaCodec. The static context is set by
 * the first getInstance call, and both readLocalConfig and buildDeviceInfoJson read it.
 * requestDeviceInfo separately posts a device-description JSON and returns the raw response.
 */
package com.selvalio.live.internal.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.selvalio.common.logger.L;
import com.selvalio.common.util.DeviceUtils;
import com.selvalio.common.util.OkHttpUtil;
import com.selvalio.common.util.StringUtil;
import com.selvalio.common.util.SystemUtil;
import com.selvalio.live.UStreamingProfile;
import com.selvalio.live.internal.AVOptions;
import com.selvalio.live.internal.api.EasyStreaming;
import com.selvalio.live.internal.model.CloudConfig;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceAdapter {
    /**
     * Assigned only when the singleton is first created, so later getInstance calls with another
     * Context leave it unchanged.
     */
    public static Context context;
    private static String deviceInfoUrl = "http://access.streaming.example/get_device_info";
    private static DeviceAdapter instance = null;

    public static DeviceAdapter getInstance(Context ctx) {
        if (instance == null) {
            synchronized (DeviceAdapter.class) {
                if (instance == null) {
                    instance = new DeviceAdapter();
                    context = ctx;
                }
            }
        }
        return instance;
    }

    /**
     * Returns an empty string when a JSONException occurs, and requestDeviceInfo still posts that
     * empty body.
     */
    private static String buildDeviceInfoJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("package_name", SystemUtil.getPackageName(context));
            obj.put("brand", DeviceUtils.getDeviceBrand());
            obj.put("model", DeviceUtils.getDeviceModel());
            obj.put("cpu_info", DeviceUtils.getCpuInfo());
            // Epoch milliseconds are sent as a string, not a JSON number.
            obj.put("time", System.currentTimeMillis() + "");
            obj.put("clientinfo", "ulive-android-sdk-1.3.3");
            return obj.toString();
        } catch (JSONException e) {
            L.d("UEasyStreaming", "cloud adpater build json failed");
            return "";
        }
    }

    /**
     * Returns the response body, or an empty string on IOException, so callers cannot tell a
     * network failure from an empty reply.
     */
    public final String requestDeviceInfo() {
        try {
            String jsonData = buildDeviceInfoJson();
            L.d("UEasyStreaming", "cloud adapter request args:" + jsonData);
            return OkHttpUtil.postJson(deviceInfoUrl, jsonData);
        } catch (IOException e) {
            L.d("UEasyStreaming", e.toString());
            return "";
        }
    }

    /**
     * The cache is valid until time + expires. For example, time 1000 and expires 500 count as
     * expired from now 1500 onward. Empty content yields retCode -1001. Otherwise the result
     * always comes from CloudConfig.parse, and the -1000 expiry mark is only logged.
     */
    private static CloudConfig readLocalConfig(EasyStreaming.UEncodingType encodeType, int cameraId, int videoCaptureOrientation) {
        SharedPreferences preferences = context.getSharedPreferences("ucloud_device_adapter", Context.MODE_PRIVATE);
        String jsonCache = preferences.getString("content", "");
        long expires = preferences.getLong("expires", 0);
        long nowTime = System.currentTimeMillis();
        long reqTime = preferences.getLong("time", 0);
        boolean isExpire = nowTime >= (expires + reqTime) ? true : false;

        CloudConfig config = new CloudConfig();
        if (isExpire && !TextUtils.isEmpty(jsonCache)) {
            config.retCode = -1000;
            L.d("UEasyStreaming", "cloud adapter: local config is expires.");
        }

        if (TextUtils.isEmpty(jsonCache)) {
            config.retCode = -1001;
            return config;
        }

        try {
            // CloudConfig.parse handles JSONException itself with -1002, so this catch only sees
            // other exceptions such as a null dereference.
            return CloudConfig.parse(encodeType, videoCaptureOrientation, jsonCache);
        } catch (Exception e) {
            config.retCode = -1002;
            L.d("UEasyStreaming", "cloud adapter: get device model failed.");
            return config;
        }
    }

    /**
     * Mutates and returns the same AVOptions instance. The order matters: defaults come first,
     * then the cloud overlay, and the tcUrl and swap steps last, so those steps see the encoder
     * the cloud may have chosen.
     */
    public static AVOptions adaptConfig(AVOptions options) {
        int tempH = 0;

        // Default angles (back/front): x264 portrait 90/270, landscape 0/0; MediaCodec portrait
        // 90/270, landscape 0/180. Google devices whose model starts with "nexus 5" (any case) use
        // 270/270 or 180/180 instead.
        if (options.encodeType == EasyStreaming.UEncodingType.MEDIA_X264) {
            if (options.videoCaptureOrientation == UStreamingProfile.ORIENTATION_PORTRAIT) {
                options.faceBackCameraRotateAngle = 90;
                options.faceFrontCameraRotateAngle = 270;
            } else {
                options.faceBackCameraRotateAngle = 0;
                options.faceFrontCameraRotateAngle = 0;
            }
        } else {
            if (options.videoCaptureOrientation == UStreamingProfile.ORIENTATION_PORTRAIT) {
                options.faceBackCameraRotateAngle = 90;
                options.faceFrontCameraRotateAngle = 270;
            } else {
                options.faceBackCameraRotateAngle = 0;
                options.faceFrontCameraRotateAngle = 180;
            }

            if (DeviceUtils.isGoogle()) {
                if (StringUtil.startIgnoreCaseWith(DeviceUtils.getDeviceModel(), "nexus 5")) {
                    if (options.videoCaptureOrientation == UStreamingProfile.ORIENTATION_PORTRAIT) {
                        options.faceBackCameraRotateAngle = 270;
                        options.faceFrontCameraRotateAngle = 270;
                    } else {
                        options.faceBackCameraRotateAngle = 180;
                        options.faceFrontCameraRotateAngle = 180;
                    }
                }
            }
        }

        // Makes sure the static context is set before readLocalConfig reads SharedPreferences
        // through it.
        getInstance(options.context);

        CloudConfig cloudConfig = readLocalConfig(options.encodeType, options.cameraId, options.videoCaptureOrientation);
        // The cache changes options only when retCode is 0 and config_from_cloud is 1; otherwise
        // the case is just logged.
        if (cloudConfig != null && cloudConfig.retCode == 0 && cloudConfig.config != null) {
            if (cloudConfig.configFromCloud == 1) {

                if (cloudConfig.codecTypeFromCloud == 1) {
                    if (options.encodeType != cloudConfig.config.encodeType) {
                        L.e("UEasyStreaming", "lifecycle->cloud adapter->encodetype change from cloud:, origin:" + options.encodeType.name() + ", cloud :" + cloudConfig.config.encodeType);
                        options.encodeType = cloudConfig.config.encodeType;
                    }
                }

                // A zero width or height, which is what a missing JSON key parses to, keeps the
                // local value.
                if (cloudConfig.config.videoCaptureWidth > 0) {
                    options.videoCaptureWidth = cloudConfig.config.videoCaptureWidth;
                }
                if (cloudConfig.config.videoCaptureHeight > 0) {
                    options.videoCaptureHeight = cloudConfig.config.videoCaptureHeight;
                }

                if (cloudConfig.config.videoOutputWidth > 0) {
                    options.videoOutputWidth = cloudConfig.config.videoOutputWidth;
                }
                if (cloudConfig.config.videoOutputHeight > 0) {
                    options.videoOutputHeight = cloudConfig.config.videoOutputHeight;
                }

                // Rotation angles are copied unconditionally, so a cloud value of 0 replaces the
                // defaults set above.
                options.faceFrontCameraRotateAngle = cloudConfig.config.faceFrontCameraRotateAngle;
                options.faceBackCameraRotateAngle = cloudConfig.config.faceBackCameraRotateAngle;

                // bitrates from the cloud are percentages of the local values
                if (cloudConfig.config.videoBitrate > 0) {
                    // For example, a local 800 with a cloud value of 75 becomes 800 * 0.75 = 600.
                    options.videoBitrate *= (cloudConfig.config.videoBitrate / 100f);
                }

                if (cloudConfig.config.audioBitrate > 0) {
                    options.audioBitrate *= (cloudConfig.config.audioBitrate / 100f);
                }

                L.d("UEasyStreaming", "lifecycle->cloud adpter from cloud:"
                        + cloudConfig.config.toString());
            } else if (cloudConfig != null && (cloudConfig.configFromCloud == 0)) {
                L.d("UEasyStreaming", "lifecycle->cloud adapter:" + DeviceUtils.getDeviceModel() + " not open:" + cloudConfig.config.toString());
            }
        } else if (cloudConfig != null && cloudConfig.retCode != 0) {
            L.d("UEasyStreaming", "lifecycle->cloud adapter error->" + DeviceUtils.getDeviceModel() + "->code->" + cloudConfig.retCode);
        }


        if (options.encodeType == EasyStreaming.UEncodingType.MEDIA_X264) {
            String[] outputParse = options.outputUrl.split("/");
            if ((outputParse != null) && (outputParse.length > 3)) {
                options.rtmpTcUrl = "rtmp://" + options.domain + "/" + outputParse[3];
            }
        }


        // Runs after the cloud overlay, so cloud sizes are swapped too; for example, 640x360
        // becomes 360x640.
        if (options.videoCaptureOrientation == UStreamingProfile.ORIENTATION_PORTRAIT && options.encodeType == EasyStreaming.UEncodingType.MEDIA_CODEC) {
            tempH = options.videoOutputWidth;
            options.videoOutputWidth = options.videoOutputHeight;
            options.videoOutputHeight = tempH;
        }

        return options;
    }
}
