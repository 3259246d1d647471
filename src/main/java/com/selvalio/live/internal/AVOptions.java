/*
 * A flat, mutable set of encoding and publishing options that the streaming pipeline reads.
 * fromProfile starts from createDefaults and copies in the profile's sizes, rates, camera,
 * orientation, context, layout and encoder type. It then checks the Stream and the orientation and
 * builds the rtmp output URL from the publish domain and stream id. The object also lazily creates
 * and releases a single EncodeOutput muxer through EncodeOutputFactory, passing itself and the
 * stored event listener, with both steps guarded by its own lock.
 */
package com.selvalio.live.internal;

import android.content.Context;
import android.text.TextUtils;

import com.selvalio.live.UStreamingProfile;
import com.selvalio.live.internal.preview.BasePreview;
import com.selvalio.live.internal.media.encoder.output.EncodeOutput;
import com.selvalio.live.internal.media.encoder.output.EncodeOutputFactory;
import com.selvalio.live.internal.api.EasyStreaming;
import com.selvalio.live.widget.UAspectFrameLayout;

/**
 * 编码和流信息存储
 *
 */
public final class AVOptions {

  public OutputFormat outputFormat;
  public EasyStreaming.UEncodingType encodeType;
  public String outputFormatName;
  public String outputUrl;
  public int videoCaptureWidth;
  public int videoCaptureHeight;
  public int videoOutputWidth;
  public int videoOutputHeight;
  public int videoFrameRate;

  public int videoBitrate;
  public int audioSampleRate;
  public int audioNumChannels;
  public int audioBitrate;
  public int cameraId;
  /**
   * The rotation angles are set only by createDefaults (90 for back, 270 for front); fromProfile
   * leaves them untouched.
   */
  public int faceBackCameraRotateAngle;
  public int faceFrontCameraRotateAngle;
  /**
   * Nothing in this class assigns rtmpTcUrl, so it stays null unless set from outside.
   */
  public String rtmpTcUrl;
  public String domain;
  /**
   * Filled from the publish domain by fromProfile and read only by toString.
   */
  private String port;
  /**
   * video录制方向
   * 0:横屏 1:竖屏
   */
  public int videoCaptureOrientation;

  private EncodeOutput muxer;

  public Context context;

  public UAspectFrameLayout aspectFrameLayout;

  private BasePreview.EventListener listener;

  public FlipInfo captureFlipInfo = new FlipInfo();

  public FlipInfo outputFlipInfo = new FlipInfo();

  /**
   * An inner (non-static) class, so each FlipInfo belongs to an AVOptions instance; both flags
   * start false.
   */
  public final class FlipInfo {
    public boolean flipHorizontal;
    public boolean flipVertical;
  }

  /**
   * These defaults match the Builder's: 15 fps, 400 video and 128 audio bitrate, 44100 Hz stereo,
   * portrait, front camera, 640x480 capture and output, and RTMP in flv.
   */
  public static AVOptions createDefaults() {
    AVOptions options = new AVOptions();

    options.outputFormat = OutputFormat.RTMP;
    options.videoFrameRate = 15;
    options.videoCaptureWidth = 640;
    options.videoCaptureHeight = 480;
    options.videoOutputWidth = 640;
    options.videoOutputHeight = 480;
    options.videoBitrate = 400;
    options.audioBitrate = 128;
    options.audioSampleRate = 44100;
    options.audioNumChannels = 2;
    options.outputFormatName = "flv";
    options.videoCaptureOrientation = UStreamingProfile.ORIENTATION_PORTRAIT;
    options.faceBackCameraRotateAngle = 90;
    options.faceFrontCameraRotateAngle = 270;
    options.cameraId = UStreamingProfile.CAMERA_FACING_FRONT;
    options.captureFlipInfo.flipHorizontal = false;
    options.captureFlipInfo.flipHorizontal = false;
    return options;
  }

  public static AVOptions fromProfile(UStreamingProfile profile, BasePreview.EventListener listener) {
    AVOptions options = AVOptions.createDefaults();
    options.videoCaptureWidth = profile.getVideoCaptureWidth();
    options.videoCaptureHeight = profile.getVideoCaptureHeight();
    options.videoOutputWidth = profile.getVideoOutputWidth();
    options.videoOutputHeight = profile.getVideoOutputHeight();
    options.videoBitrate = profile.getVideoBitrate();
    options.videoFrameRate = profile.getVideoFrameRate();
    options.audioNumChannels = profile.getAudioNumChannels();
    options.audioSampleRate = profile.getAudioSampleRate();
    options.audioBitrate = profile.getAudioBitrate();
    options.cameraId = profile.getCameraId();
    options.videoCaptureOrientation = profile.getVideoCaptureOrientation();
    options.context = profile.getContext();
    options.aspectFrameLayout = profile.getAspectFrameLayout();
    options.encodeType = profile.getEncodeType();

    options.listener = listener;

    String path = "";
    String port = "";
    String host = "";
    boolean hasPort = false;

    // These checks run after the numeric fields are copied. A missing stream, an empty domain or
    // an empty stream id each throws IllegalArgumentException before outputUrl is set.
    if(profile.getStream() == null) {
      throw new IllegalArgumentException("sorry, publish domain is null, please new UStreamingProfile.Stream(domain, id) to init.");
    }
    if(TextUtils.isEmpty(profile.getStream().getPublishDomain())) {
      throw new IllegalArgumentException("sorry, publish domain is null, please new UStreamingProfile.Stream(domain, id) to init.");
    }
    if(TextUtils.isEmpty(profile.getStream().getStreamId())) {
      throw new IllegalArgumentException("sorry, publish domain is null, please new UStreamingProfile.Stream(domain, id) to init.");
    }
    path = profile.getStream().getStreamId();
    String urlDomain = profile.getStream().getPublishDomain();
    // The Builder accepts any int for orientation, so values other than 0 and 1 are first rejected
    // here.
    if(options.videoCaptureOrientation != UStreamingProfile.ORIENTATION_PORTRAIT && options.videoCaptureOrientation != UStreamingProfile.ORIENTATION_LANDSCAPE) {
      throw new IllegalArgumentException("sorry, screen recording orientation just support UStreamingProfile.ORIENTATION_PORTRAIT or UStreamingProfile.ORIENTATION_LANDSCAPE");
    }
    // A colon splits host from port, so "host:1935" gives host "host" and port "1935". If split
    // yields fewer than two parts, host and port stay empty strings while hasPort is still true.
    if(urlDomain.contains(":")) {
      hasPort = true;
      String[] items = urlDomain.split(":");
      if(items.length >= 2) {
        port = items[1];
        host = items[0];
      }
    } else {
      host = urlDomain;
    }
    options.domain = host;
    options.port = port;

    String url = "rtmp://" + (!hasPort ? host : (host + ":" + port)) +
            (path.startsWith("/")?path:("/"+path));
    options.outputUrl = url;
    return options;
  }

  public final boolean isFrontCamera() {
    return cameraId == UStreamingProfile.CAMERA_FACING_FRONT;
  }

  public final boolean isLandscape() {
    return videoCaptureOrientation == UStreamingProfile.ORIENTATION_LANDSCAPE;
  }

  /**
   * Created on the first call and reused until releaseMuxer; synchronized so two threads cannot
   * each create one.
   */
  public final synchronized EncodeOutput getMuxer() {
    if (muxer == null) {
      muxer = EncodeOutputFactory.create(this, listener);
    }
    return muxer;
  }

  /**
   * Releases and clears the muxer, so the next getMuxer builds a fresh one; when there is no muxer
   * it does nothing.
   */
  public final synchronized void releaseMuxer() {
    if (muxer != null) {
      muxer.release();
      muxer = null;
    }
  }

  @Override
  public final String toString() {
    return "AVOptions{" +
      "format=" + outputFormat +
      ", encodeType=" + encodeType +
      ", outputFormatName='" + outputFormatName + '\'' +
      ", outputUrl='" + outputUrl + '\'' +
      ", videoCaptureWidth=" + videoCaptureWidth +
      ", videoCaptureHeight=" + videoCaptureHeight +
      ", videoOutputWidth=" + videoOutputWidth +
      ", videoOutputHeight=" + videoOutputHeight +
      ", videoFrameRate=" + videoFrameRate +
      ", videoBitRate=" + videoBitrate +
      ", audioSampleRate=" + audioSampleRate +
      ", audioNumChannels=" + audioNumChannels +
      ", audioBitRate=" + audioBitrate +
      ", cameraId=" + cameraId +
      ", faceBackCameraRotateAngle=" + faceBackCameraRotateAngle +
      ", faceFrontCameraRotateAngle=" + faceFrontCameraRotateAngle +
      ", rtmpTcUrl='" + rtmpTcUrl + '\'' +
      ", domain='" + domain + '\'' +
      ", port='" + port + '\'' +
      ", videoCaptureOrientation=" + videoCaptureOrientation +
      ", mMuxer=" + muxer +
      ", context=" + context +
      ", UAspectFrameLayout=" + aspectFrameLayout +
      ", listener=" + listener +
      ", captureFlipInfo=" + captureFlipInfo +
      ", outputFlipInfo=" + outputFlipInfo +
      '}';
  }

  public enum OutputFormat {
    MPEG4, HLS, RTMP,
  }
}
