/*
 * Parses the cached cloud device-adapter JSON into a retCode, two flags and an AVOptions holding
 * the cloud values. The encoder section is chosen either by the cloud's codectype or by the
 * caller's encoder. Rotation angles are chosen for the given capture orientation.
 */
package com.selvalio.live.internal.model;

import com.selvalio.common.logger.L;
import com.selvalio.live.UStreamingProfile;
import com.selvalio.live.internal.AVOptions;
import com.selvalio.live.internal.api.EasyStreaming;

import org.json.JSONException;
import org.json.JSONObject;

public final class CloudConfig {
    /**
     * -1 until parsed; 0 means a valid reply, and -1002 means a JSON parse failure.
     */
    public int retCode = -1;
    public int configFromCloud = 0;
    public int codecTypeFromCloud = 0;

    /**
     * Starts from AVOptions defaults, so fields the JSON does not set keep those defaults.
     */
    public AVOptions config = AVOptions.createDefaults();

    public static CloudConfig parse(EasyStreaming.UEncodingType encodeType, int videoCaptureOrientation, String jsonStr) {
        CloudConfig config = new CloudConfig();
        try {
            JSONObject obj = new JSONObject(jsonStr);
            config.retCode = obj.optInt("retcode", -1);
            config.codecTypeFromCloud = obj.optInt("codectype_from_cloud", 0);
            config.configFromCloud = obj.optInt("config_from_cloud", 0);

            if (config.retCode == 0 && config.configFromCloud == 1) {

                JSONObject confObj = null;
                // With codectype_from_cloud 1, a codectype of 0 selects the "x264" section and any
                // other value selects "mediacodec". Otherwise the caller's encoder picks the
                // section.
                if (config.codecTypeFromCloud == 1) {
                    int codecType = obj.optInt("codectype", 0);
                    if (codecType == 0) {
                        // getJSONObject throws if the section is missing, which ends parsing with
                        // retCode -1002.
                        confObj = obj.getJSONObject("x264");
                        config.config.encodeType = EasyStreaming.UEncodingType.MEDIA_X264;
                    } else {
                        confObj = obj.getJSONObject("mediacodec");
                        config.config.encodeType = EasyStreaming.UEncodingType.MEDIA_CODEC;
                    }
                } else {
                    config.config.encodeType = encodeType;
                    if (config.config.encodeType == EasyStreaming.UEncodingType.MEDIA_CODEC) {
                        confObj = obj.getJSONObject("mediacodec");
                    } else {
                        confObj = obj.getJSONObject("x264");
                    }
                }

                // optInt returns 0 for missing keys, and DeviceAdapter treats 0 sizes and bitrates
                // as "keep local".
                config.config.videoCaptureWidth = confObj.optInt("video_capture_width");
                config.config.videoCaptureHeight = confObj.optInt("video_capture_height");
                config.config.videoOutputWidth = confObj.optInt("video_output_width");
                config.config.videoOutputHeight = confObj.optInt("video_output_height");
                config.config.videoBitrate = confObj.optInt("video_bitrate");
                config.config.videoFrameRate = confObj.optInt("video_fps");
                config.config.audioBitrate = confObj.optInt("audio_bitrate");
                config.config.audioNumChannels = confObj.optInt("audio_num_channels");
                config.config.audioSampleRate = confObj.optInt("audio_sample_rate");

                // face_back and face_front, each with "portrait" and "landspace" objects, are
                // required; the key is spelled "landspace" exactly. Any missing object aborts
                // parsing with -1002.
                JSONObject faceBack = confObj.getJSONObject("face_back");
                JSONObject faceFront = confObj.getJSONObject("face_front");

                int faceFrontPortraitAngle = faceFront.getJSONObject("portrait").optInt("rotate_angle");
                int faceBackPortraitAngle = faceBack.getJSONObject("portrait").optInt("rotate_angle");
                int faceFrontLandscapeAngle = faceFront.getJSONObject("landspace").optInt("rotate_angle");
                int faceBackLandscapeAngle = faceBack.getJSONObject("landspace").optInt("rotate_angle");


                if (videoCaptureOrientation == UStreamingProfile.ORIENTATION_PORTRAIT) {
                    config.config.faceBackCameraRotateAngle = faceBackPortraitAngle;
                    config.config.faceFrontCameraRotateAngle = faceFrontPortraitAngle;
                } else {
                    config.config.faceBackCameraRotateAngle = faceBackLandscapeAngle;
                    config.config.faceFrontCameraRotateAngle = faceFrontLandscapeAngle;
                }
            }
        } catch (JSONException e) {
            L.d("UEasyStreaming", e.toString());
            config.retCode = -1002;
            L.d("UEasyStreaming", "cloud adapter: pasre cloud adapter failed.");
            return config;
        }

        return config;
    }
}
