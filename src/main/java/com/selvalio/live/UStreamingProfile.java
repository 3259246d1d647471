/*
 * Holds the settings for one live push: stream target, video and audio bitrates, frame rate,
 * capture orientation, camera, encoder type and a Resolution preset. A profile can only be made
 * through the nested Builder. Builder.build fills each unset value with a default, picks the
 * encoder type from the device's API level, and then hands itself to the private constructor. The
 * constructor copies those values and settles the final Resolution, whose sizes back every capture
 * and output size getter. Stream pairs a publish domain with a stream id, and both Stream and the
 * profile define value equality so profiles can be compared field by field.
 */
package com.selvalio.live;

import android.content.Context;
import android.support.annotation.NonNull;

import com.selvalio.common.logger.L;
import com.selvalio.common.util.DeviceUtils;
import com.selvalio.live.internal.api.EasyStreaming;
import com.selvalio.live.widget.UAspectFrameLayout;

import java.util.UUID;

/**
 * 推流配置信息类
 *
 */
public final class UStreamingProfile {

  /**
   * Video bitrate presets for setVideoBitrate; build falls back to VIDEO_BITRATE_NORMAL (400) when
   * no rate was set or -1 was passed.
   */
  public static final int VIDEO_BITRATE_LOW = 200;
  public static final int VIDEO_BITRATE_NORMAL = 400;
  public static final int VIDEO_BITRATE_MEDIUM = 600;
  public static final int VIDEO_BITRATE_HIGH = 800;

  /**
   * Default audio bitrate that build uses when setAudioBitrate was not called or was given -1.
   */
  public static final int AUDIO_BITRATE_NORMAL = 128;

  /** 屏幕方向 横 */
  public static final int ORIENTATION_LANDSCAPE = 0;
  /** 屏幕方向 竖 */
  public static final int ORIENTATION_PORTRAIT = 1;

  /** 后置摄像头 */
  public static final int CAMERA_FACING_BACK = 0;
  /** 前置摄像头 */
  public static final int CAMERA_FACING_FRONT = 1;

  /**
   * context and aspectFrameLayout are public. The constructor assigns each one only when the
   * builder supplied a non-null value; otherwise it logs an error and the field stays null.
   */
  public Context context;
  public UAspectFrameLayout aspectFrameLayout;

  private Stream stream;
  private int videoBitrate;
  private int videoFrameRate;

  private int audioBitrate;
  private int captureOrientation;
  private int cameraId; // CAMERA_FACING_BACK or CAMERA_FACING_FRONT

  /**
   * Nothing in this class assigns these four public size fields. The size getters read from
   * resolution instead, while equals and hashCode compare these fields.
   */
  public int videoCaptureWidth;
  public int videoCaptureHeight;
  public int videoOutputWidth;
  public int videoOutputHeight;

  /**
   * Not null for a profile made by build: it holds the builder's choice, RATIO_4x3 for x264, or
   * the preset picked from the screen ratio.
   */
  public Resolution resolution;

  public EasyStreaming.UEncodingType codecType;

  /**
   * Private, so the only way in is Builder.build, which has already replaced every -1 sentinel and
   * every null resolution or codec type with a default before this runs.
   */
  private UStreamingProfile(Builder builder) {
    if(builder.context == null) {
      L.e("UEasyStreaming", "lifecycle->waring:UStreamingProfile context must be init, please call setContext when build UStreamingProfile.");
    } else {
      context = builder.context;
    }
    if(builder.aspectFrameLayout == null) {
      L.e("UEasyStreaming", "lifecycle->waring:UStreamingProfile UAspcetFrameLayout must be init, please call setAspectFrameLayout when build UStreamingProfile.");
    } else {
      aspectFrameLayout = builder.aspectFrameLayout;
    }
    // Values are copied as given; no range checks happen here beyond what the Builder did.
    codecType = builder.codecType;
    stream = builder.stream;
    videoBitrate = builder.videoBitrate;
    videoFrameRate = builder.videoFrameRate;
    audioBitrate = builder.audioBitrate;
    captureOrientation = builder.captureOrientation;
    cameraId = builder.cameraId;
    // The screen ratio is used only when there is a context and the hardware encoder is selected.
    // With a null context and MEDIA_CODEC, the builder's resolution is kept, so RATIO_AUTO stays
    // as is and all its sizes read 0.
    if(context != null && codecType == EasyStreaming.UEncodingType.MEDIA_CODEC) {
      if(builder.resolution == Resolution.RATIO_AUTO) {
        // Width over height as DeviceUtils reports them; for example, a width of 1080 and a height
        // of 1920 gives 0.5625.
        float screenRatio =
                (float) DeviceUtils.getScreenWidth(context) / DeviceUtils.getScreenHeight(context);
        float ratio1, ratio2;
        // For portrait, the candidate ratios are inverted so they compare against the same
        // width-over-height value. Any orientation other than landscape takes the portrait pair.
        if(captureOrientation == UStreamingProfile.ORIENTATION_LANDSCAPE) {
          ratio1 = 4F / 3;
          ratio2 = 16F / 9;
        } else {
          ratio1 = 3F / 4;
          ratio2 = 9F / 16;
        }
        // Exact float matches win first. For example, 1080/1920 gives 0.5625, which equals 9F/16,
        // so a portrait profile gets RATIO_16x9.
        if(Float.compare(ratio1, screenRatio) == 0) {
          resolution = Resolution.RATIO_4x3;
        } else if(Float.compare(ratio2, screenRatio) == 0) {
          resolution = Resolution.RATIO_16x9;
        } else {
          // Otherwise the nearer candidate wins. For example, 1080/2340 ≈ 0.4615 is 0.101 from
          // 0.5625 but 0.288 from 0.75, giving RATIO_16x9. An exact tie falls to RATIO_4x3 because
          // the test is strictly greater-than.
          if(Math.abs(ratio1 - screenRatio) > Math.abs(ratio2 - screenRatio)) {
            resolution = Resolution.RATIO_16x9;
          } else {
            resolution = Resolution.RATIO_4x3;
          }
        }
      } else {
        resolution = builder.resolution;
      }
    } else {
      // The x264 path always uses RATIO_4x3, overriding whatever resolution the builder was given.
      if(codecType == EasyStreaming.UEncodingType.MEDIA_X264) {
        resolution = Resolution.RATIO_4x3;
      } else {
        resolution = builder.resolution;
      }
    }
    // resolution is not null here for a profile made by build, because build turns a null
    // resolution into RATIO_AUTO.
    L.d("UStreamingProfile", "lifecycle->resolution->"+resolution.toString());
  }

  public final Stream getStream() {
    return stream;
  }

  public final int getVideoFrameRate() {
    return videoFrameRate;
  }

  public final int getVideoBitrate() {
    return videoBitrate;
  }

  /**
   * The four size getters read from the resolved preset, so they return 0 whenever RATIO_AUTO was
   * kept.
   */
  public final int getVideoCaptureWidth() {
    return resolution.captureWidth;
  }

  public final int getVideoCaptureHeight() {
    return resolution.captureHeight;
  }

  public final int getVideoOutputWidth() {
    return resolution.outputWidth;
  }

  public final int getVideoOutputHeight() {
    return resolution.outputHeight;
  }

  /**
   * Fixed at 44100; nothing in the Builder changes the audio sample rate.
   */
  public final int getAudioSampleRate() {
    return 44100;
  }

  public final int getAudioBitrate() {
    return audioBitrate;
  }

  /**
   * Always 2; the Builder's audioNumChannels value is not passed into the profile.
   */
  public final int getAudioNumChannels() {
    return 2;
  }

  public final int getVideoCaptureOrientation() {
    return captureOrientation;
  }

  public final EasyStreaming.UEncodingType getEncodeType() {
    return codecType;
  }

  public final int getCameraId() {
    return cameraId;
  }

  public final Context getContext() {
    return context;
  }

  public final UAspectFrameLayout getAspectFrameLayout() {
    return aspectFrameLayout;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    UStreamingProfile that = (UStreamingProfile) o;

    if (captureOrientation != that.captureOrientation) return false;
    if (videoCaptureWidth != that.videoCaptureWidth) return false;
    if (videoCaptureHeight != that.videoCaptureHeight) return false;
    if (videoOutputWidth != that.videoOutputWidth) return false;
    if (videoOutputHeight != that.videoOutputHeight) return false;
    if (videoBitrate != that.videoBitrate) return false;
    if (videoFrameRate != that.videoFrameRate) return false;
    if (getAudioSampleRate() != that.getAudioSampleRate()) return false;
    if (audioBitrate != that.audioBitrate) return false;
    if (getAudioNumChannels() != that.getAudioNumChannels()) return false;
    if (cameraId != that.cameraId) return false;
    if (stream != null ? !stream.equals(that.stream) : that.stream != null) return false;
    if (resolution != that.resolution) return false;
    if (aspectFrameLayout != null ? !aspectFrameLayout.equals(that.aspectFrameLayout) : that.aspectFrameLayout != null) return false;
    if (context != null ? !context.equals(that.context) : that.context != null) return false;
    return codecType == that.codecType;
  }

  @Override
  public final int hashCode() {
    int result = stream != null ? stream.hashCode() : 0;
    result = 31 * result + captureOrientation;
    result = 31 * result + videoCaptureWidth;
    result = 31 * result + videoCaptureHeight;
    result = 31 * result + videoOutputWidth;
    result = 31 * result + videoOutputHeight;
    result = 31 * result + videoBitrate;
    result = 31 * result + videoFrameRate;
    result = 31 * result + getAudioSampleRate();
    result = 31 * result + audioBitrate;
    result = 31 * result + getAudioNumChannels();
    result = 31 * result + (resolution != null ? resolution.hashCode() : 0);
    result = 31 * result + (aspectFrameLayout != null ? aspectFrameLayout.hashCode() : 0);
    result = 31 * result + (context != null ? context.hashCode() : 0);
    result = 31 * result + (codecType != null ? codecType.hashCode() : 0);
    result = 31 * result + cameraId;
    return result;
  }

  /**
   * A mutable holder for choices. Int settings start at -1 and object settings at null, which
   * build reads as "not set" and replaces with defaults. build writes those defaults back into the
   * builder itself, so a second build reuses them.
   */
  public static class Builder {

    private Stream stream;
    private Resolution resolution;
    private int captureOrientation = -1;
    private int cameraId = -1;
    private int videoBitrate = -1;
    private int videoFrameRate = -1;
    private int audioBitrate = -1;
    private int audioNumChannels = -1;
    private Context context;
    private UAspectFrameLayout aspectFrameLayout;
    private EasyStreaming.UEncodingType codecType;

    /**
     * Builds with no context, layout or stream, so the constructor logs two errors.
     * AVOptions.fromProfile then rejects the resulting profile because its stream is null.
     */
    public static UStreamingProfile createDefault() {
      return new Builder().build();
    }

    public Builder setContext(Context context) {
      this.context = context;
      return this;
    }

    /**
     * default ratio_auto
     */
    public Builder setResolution(Resolution resolution) {
      this.resolution = resolution;
      return this;
    }

    /**
     * UEncodingType.MEDIA_CODEC or UEncodingType.MEDIA_X264
     */
    public Builder setEncodeType(EasyStreaming.UEncodingType codecType) {
      this.codecType = codecType;
      return this;
    }

    /**
     * fps
     */
    public Builder setVideoFrameRate(int fps) {
      // No range check here; passing -1 makes build use its default of 15.
      videoFrameRate = fps;
      return this;
    }

    /**
     * stream info
     */
    public Builder setStream(Stream stream) {
      this.stream = stream;
      return this;
    }

    /**
     * default VIDEO_BITRATE_NORMAL
     */
    public Builder setVideoBitrate(int videoEncodingBitrate) {
      videoBitrate = videoEncodingBitrate;
      return this;
    }

    /**
     * default AUDIO_BITRATE_NORMAL
     */
    public Builder setAudioBitrate(int audioBitrate) {
      this.audioBitrate = audioBitrate;
      return this;
    }

    /**
     * default ORIENTATION_PORTRAIT
     */
    public Builder setVideoCaptureOrientation(int orientation) {
      captureOrientation = orientation;
      return this;
    }

    /**
     * Set preview container layout
     */
    public Builder setPreviewContainerLayout(UAspectFrameLayout aspectLayout) {
      aspectFrameLayout = aspectLayout;
      return this;
    }

    /**
     * default CAMERA_FACING_FRONT
     * @param cameraId CameraInfo.CAMERA_FACING_BACK(0) or CameraInfo.CAMERA_FACING_FRONT(1)
     */
    public Builder setCameraId(int cameraId) {
      // Values other than CAMERA_FACING_FRONT (1) and CAMERA_FACING_BACK (0) are ignored and the
      // previous choice is kept. That choice is -1 until set, and build turns -1 into the front
      // camera.
      if(cameraId == CAMERA_FACING_FRONT || cameraId == CAMERA_FACING_BACK) {
        this.cameraId = cameraId;
      }
      return this;
    }

    public UStreamingProfile build() {
      // Each -1 sentinel, whether left from the field initializer or passed to a setter, is
      // replaced by its matching default.
      if (this.videoBitrate == -1) {
        this.videoBitrate = VIDEO_BITRATE_NORMAL;
      }

      if (this.videoFrameRate == -1) {
        this.videoFrameRate = 15;
      }

      if (this.audioBitrate == -1) {
        this.audioBitrate = AUDIO_BITRATE_NORMAL;
      }

      if (this.audioNumChannels == -1) {
        this.audioNumChannels = 2;
      }

      if (this.captureOrientation == -1) {
        this.captureOrientation = UStreamingProfile.ORIENTATION_PORTRAIT;
      }

      // auto toggle to sw if device < 4.3
      if(codecType == null) {
        if(DeviceUtils.hasJellyBeanMr2()) {
          codecType = EasyStreaming.UEncodingType.MEDIA_CODEC;
        } else {
          codecType = EasyStreaming.UEncodingType.MEDIA_X264;
        }
      }
      // Checked again after the default so that even an explicitly requested MEDIA_CODEC is
      // switched to MEDIA_X264 below API level 18, with an error log.
      if(codecType != null) {
        if(!DeviceUtils.hasJellyBeanMr2()) {
          codecType = EasyStreaming.UEncodingType.MEDIA_X264;
          L.e("UStreamingProfile", "warning:lifecycle->UStreamingProfile->init->auto toggle codec type to:sw, mediacodec just support after 18+");
        }
      }
      // A null resolution means automatic: the constructor then picks 4x3 or 16x9 from the screen
      // ratio when it can.
      if(resolution == null) {
        resolution = Resolution.RATIO_AUTO;
      }
      if(cameraId == -1) {
        cameraId = UStreamingProfile.CAMERA_FACING_FRONT;
      }

      return new UStreamingProfile(this);
    }

    @Deprecated
    public Builder setVideoEncodingBitrate(int videoEncodingBitrate) {
      return setVideoBitrate(videoEncodingBitrate);
    }

    @Deprecated
    public Builder setVideoEncodingFrameRate(int frameRate) {
      return setVideoFrameRate(frameRate);
    }

    @Deprecated
    public Builder setAudioEncodingBitrate(int audioBitrate) {
      return setAudioBitrate(audioBitrate);
    }

    /**
     * The four size setters below ignore their argument and change nothing; sizes come only from
     * the chosen Resolution.
     */
    @Deprecated
    public Builder setVideoCaptureWidth(int captureWidth) {
      return this;
    }

    @Deprecated
    public Builder setVideoCaptureHeight(int captureHeight) {
      return this;
    }

    @Deprecated
    public Builder setVideoOutputWidth(int width) {
      return this;
    }

    @Deprecated
    public Builder setVideoOutputHeight(int height) {
      return this;
    }
  }

  /**
   * The publish target, a domain plus a stream id; AVOptions.fromProfile joins the two into an
   * rtmp URL.
   */
  public static class Stream {
    private String streamId;
    private String publishDomain;

    /**
     * Stream info, if just domain, streamId is generated randomly.
     *
     * @param domain Live domain, such as: live.com
     */
    public Stream(String domain) {
      // This constructor stores the domain untrimmed and uses a fresh random UUID string as the
      // id, so two Streams built this way from the same domain are not equal.
      this.publishDomain = domain;
      this.streamId = UUID.randomUUID().toString();
    }

    /**
     * Stream info.
     *
     * @param domain Live domain, such as: live.com
     * @param steramId Stream id, such as: /path
     */
    public Stream(@NonNull String domain, @NonNull String steramId) {
      // Both parts are trimmed; a null argument throws NullPointerException at trim.
      this.publishDomain = domain.trim();
      this.streamId = steramId.trim();
    }

    public String getStreamId() {
      return streamId;
    }

    public String getPublishDomain() {
      return publishDomain;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Stream stream = (Stream) o;

      if (streamId != null ? !streamId.equals(stream.streamId) : stream.streamId != null)
        return false;
      return publishDomain != null
          ? publishDomain.equals(stream.publishDomain)
          : stream.publishDomain == null;
    }

    @Override
    public int hashCode() {
      int result = streamId != null ? streamId.hashCode() : 0;
      result = 31 * result + (publishDomain != null ? publishDomain.hashCode() : 0);
      return result;
    }
  }

  /**
   * streaming area
   */
  public enum Resolution {
    /** auto */
    RATIO_AUTO(0, 0, 0, 0),
    /** 4 * 3 */
    RATIO_4x3(640, 480, 640, 480),
    /** 16 * 9 */
    RATIO_16x9(1280, 720, 640, 368),
    /** 16 * 9 */
    RATIO_16x9_LOW(1280, 720, 320, 180),
    /** 16 * 9 */
    RATIO_16x9_HIGH(1280, 720, 1280, 720),
    ;
    /**
     * Sizes read by UStreamingProfile's getters, with the capture pair first and the output pair
     * second; for example, RATIO_16x9 captures 1280x720 and outputs 640x368. RATIO_AUTO holds only
     * zeros, and the profile constructor replaces it when it can work out a ratio.
     */
    int captureWidth;
    int captureHeight;
    int outputWidth;
    int outputHeight;

    private Resolution(int captureWidth, int captureHeight, int outputWidth, int outputHeight) {
      this.captureWidth = captureWidth;
      this.captureHeight = captureHeight;
      this.outputWidth = outputWidth;
      this.outputHeight = outputHeight;
    }

    @Override
    public final String toString() {
      // Used by the profile constructor's debug log to show the sizes it chose.
      return "Resolution{" +
              "videoCaptureWidth=" + captureWidth +
              ", videoCaptureHeight=" + captureHeight +
              ", videoOutputWidth=" + outputWidth +
              ", videoOutputHeight=" + outputHeight +
              '}';
    }
  }
}
