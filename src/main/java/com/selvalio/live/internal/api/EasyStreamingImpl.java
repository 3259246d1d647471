/*
 * Builds a live-streaming session from a UStreamingProfile and turns the session's numeric status
 * messages into calls on registered listeners. initialize validates the profile. It then creates a
 * Handler on the calling thread, starts a network-speed monitor and builds an
 * EasyStreamingController, and the monitor and controller both report through that Handler. Most
 * public commands post numbered messages to the controller's workHandler and return at once. The
 * deprecated constructors leave controller null until setAspectWithStreamingProfile runs, so that
 * call must come before any other.
 */
package com.selvalio.live.internal.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.selvalio.common.logger.L;
import com.selvalio.common.util.DeviceUtils;
import com.selvalio.common.util.SystemUtil;
import com.selvalio.live.UStreamingProfile;
import com.selvalio.live.internal.cloud.DeviceAdapter;
import com.selvalio.live.widget.UAspectFrameLayout;

import java.util.concurrent.CopyOnWriteArraySet;

public class EasyStreamingImpl
        implements EasyStreaming
{
    public static final String TAG = "UEasyStreaming";
    /**
     * Created in initialize and set to null in onDestroy, which is why every use of it in the
     * handler checks for null first.
     */
    StreamingMonitor monitor;
    private Handler handler;
    /**
     * A copy-on-write set: iteration in the handler works on a snapshot, so adding or removing a
     * listener during a callback cannot break the loop, and adding the same listener twice keeps
     * one entry.
     */
    CopyOnWriteArraySet<EasyStreaming.UStreamingStateListener> listeners;
  /**
   * Set only by the deprecated constructors; reset() copies it, together with aspectFrameLayout
   * and encodingType, onto any profile it is given when it is non-null.
   */
  private Context context;
  private UAspectFrameLayout aspectFrameLayout;
  private EasyStreamingController controller;
  private UStreamingProfile profile;
    /**
     * Null when built from the profile constructor, so reset() then keeps the profile's own
     * codecType.
     */
    private EasyStreaming.UEncodingType encodingType;

    static {
        L.setLogLevel(16);
    }

  @Deprecated
  public EasyStreamingImpl(@NonNull Context context) {
      // Defaults to MEDIA_CODEC on JellyBeanMr2 and later, and to MEDIA_X264 on anything older.
      this(context, DeviceUtils.hasJellyBeanMr2()
              ? EasyStreaming.UEncodingType.MEDIA_CODEC
              : EasyStreaming.UEncodingType.MEDIA_X264);
  }

    @Deprecated
    public EasyStreamingImpl(@NonNull Context context, @NonNull EasyStreaming.UEncodingType encodingType) {
        this.context = context;
        if (DeviceUtils.hasJellyBeanMr2()) {
            this.encodingType = encodingType;
        } else {
            // The warning is logged only when MEDIA_CODEC was asked for, so an explicit MEDIA_X264
            // request on an old device falls back silently.
            if (!DeviceUtils.hasJellyBeanMr2() && (encodingType == EasyStreaming.UEncodingType.MEDIA_CODEC)) {
                L.w(TAG, "lifecycle->codec->auto toggle codec type to:sw, mediacodec just support after 18+");
            }

            // MediaCodec encoding needs API 18+, fall back to x264
            this.encodingType = EasyStreaming.UEncodingType.MEDIA_X264;
        }

        // Only the listener set is ready at this point; handler, monitor and controller stay null
        // until setAspectWithStreamingProfile calls initialize.
        listeners = new CopyOnWriteArraySet<UStreamingStateListener>();
    }

  @Deprecated
    public void setAspectWithStreamingProfile(@NonNull UAspectFrameLayout aspectFrameLayout, @NonNull UStreamingProfile profile) {
        this.aspectFrameLayout = aspectFrameLayout;
        // Writes into the caller's profile object, replacing whatever layout, codec type and
        // context it held.
        profile.aspectFrameLayout = aspectFrameLayout;
        profile.codecType = this.encodingType;
        profile.context = this.context;
        // Only RATIO_AUTO is resolved here; a profile with an explicit ratio keeps it.
        if (profile.resolution == UStreamingProfile.Resolution.RATIO_AUTO) {
            if (profile.codecType != null) {
                if ((profile.codecType == EasyStreaming.UEncodingType.MEDIA_CODEC) && (profile.resolution == UStreamingProfile.Resolution.RATIO_AUTO)) {
                    // pick the ratio (4:3 or 16:9) closest to the screen's width/height ratio
                    float f = (float) DeviceUtils.getScreenWidth(profile.context) / DeviceUtils.getScreenHeight(profile.context);
                    // Example: 1080x1920 gives f = 0.5625, so 16:9; 768x1024 gives exactly 0.75,
                    // so 4:3; 1080x2340 gives about 0.4615, which is 0.101 from 0.5625 but 0.2885
                    // from 0.75, so 16:9. Because width is divided by height, a landscape
                    // 1920x1080 gives 1.778, which is nearer 0.75 (1.028 away) than 0.5625 (1.215
                    // away), so 4:3.
                    if ((Float.compare(0.75F, f) != 0))
                    {
                            if (Float.compare(0.5625F, f) == 0) {
                                profile.resolution = UStreamingProfile.Resolution.RATIO_16x9;
                            } else {
                                if (Math.abs(0.75F - f) > Math.abs(0.5625F - f))
                                    profile.resolution = UStreamingProfile.Resolution.RATIO_16x9;
                                else
                                    profile.resolution = UStreamingProfile.Resolution.RATIO_4x3;
                            }
                    } else {
                        profile.resolution = UStreamingProfile.Resolution.RATIO_4x3;
                    }
                    L.d(TAG, "lifecycle->resolution->" + profile.resolution.name() + ", " + f);
                }
            }
            // Whenever the codec is MEDIA_X264 and the ratio was AUTO, the result is always 4:3.
            if (profile.codecType != null) {
                if (profile.codecType == EasyStreaming.UEncodingType.MEDIA_X264)
                    profile.resolution = UStreamingProfile.Resolution.RATIO_4x3;
            }
        }
        // initialize validates the profile, so a missing layout or context throws
        // IllegalArgumentException here.
        initialize(profile);
    }

    private void initialize(UStreamingProfile profile)
    {
        // Validation comes first, so a bad profile throws before any handler, monitor or
        // controller exists.
        validateProfile(profile);
        this.profile = profile;
        // The no-argument Handler binds to the calling thread's Looper, so initialize must run on
        // a thread that has one, and every listener callback then arrives on that thread.
        handler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                switch (msg.what) {
                    case State.MSG_MUXER_FAILED:
                        for (EasyStreaming.UStreamingStateListener listener : listeners){
                            // Known arg1 codes get fixed text; any other, for example -5, produces
                            // "unknown error:-5".
                            if (msg.arg1 == -32) {
                                listener.onStateChanged(msg.what, "server broken pipe timeout");
                                continue;
                            }
                            if (msg.arg1 == -110) {
                                listener.onStateChanged(msg.what, "network disconnect");
                                continue;
                            }
                            listener.onStateChanged(msg.what, "unknown error:" + msg.arg1);
                        }
                        break;
                    // The raw arg1 count goes to listeners as an int, not as text.
                    case State.MSG_NETOWRK_BLOCKS:
                        for (EasyStreaming.UStreamingStateListener listener : listeners) {
                            listener.onStateChanged(msg.what, msg.arg1);
                        }
                        break;
                    case State.MSG_PREPARED_FAILED:
                        for (EasyStreaming.UStreamingStateListener listener : listeners){
                            // -110 and -113 both count as a timeout; an unlisted code such as -7
                            // becomes "prepare failed: unknown error:-7".
                            if (msg.arg1 == -101) {
                                listener.onStateChanged(msg.what, "prepare failed: network disconnect");
                                continue;
                            }
                            if ((msg.arg1 == -110) || (msg.arg1 == -113)) {
                                listener.onStateChanged(msg.what, "prepare failed: timeout");
                                continue;
                            }
                            if (msg.arg1 == -1) {
                                listener.onStateChanged(msg.what, "prepare failed: already publish");
                                continue;
                            }
                            listener.onStateChanged(msg.what,"prepare failed: unknown error:" + msg.arg1);
                        }
                        break;
                    case State.MSG_PREPARED_SUCCESSED:
                        for (EasyStreaming.UStreamingStateListener listener : listeners) {
                            listener.onStateChanged(msg.what, "prepare successed");
                        }
                        // Listeners hear of success before the monitor is told the stream is
                        // prepared and speed monitoring starts.
                        if (monitor != null) {
                            monitor.startDurationMonitor();
                            monitor.startSpeedMonitor();
                        }
                        break;
                    case State.MSG_NETWORK_SPPED:
                        for (EasyStreaming.UStreamingStateListener listener : listeners) {
                            listener.onStateChanged(msg.what, msg.arg1);
                        }
                        break;
                    case State.MSG_SIGNATRUE_FAILED:
                        for (EasyStreaming.UStreamingStateListener listener : listeners) {
                            // Calls toString on msg.obj, so whoever sends this message must set
                            // obj to a non-null value.
                            listener.onStateChanged(msg.what, msg.obj.toString());
                        }
                        break;
                    case State.MSG_PUBLISH_STREAMING_TIME:
                        for (EasyStreaming.UStreamingStateListener listener : listeners) {
                            // obj is passed through as is, with its type left to the sender.
                            listener.onStateChanged(msg.what, msg.obj);
                        }
                        break;
                    case State.MSG_STOP:
                        for (EasyStreaming.UStreamingStateListener listener : listeners) {
                            listener.onStateChanged(msg.what, "stop");
                        }
                        // Stopping halts only the duration monitor; the speed monitor keeps
                        // running until onDestroy.
                        if (monitor != null) {
                            monitor.stopDurationMonitor();
                        }
                        break;
                    case State.MSG_NETWORK_DISCONNECT:
                        for (EasyStreaming.UStreamingStateListener listener : listeners) {
                            listener.onStateChanged(msg.what, "network disconnect");
                        }
                        break;
                    case State.MSG_NETWORK_RECONNECT:
                        for (EasyStreaming.UStreamingStateListener listener : listeners) {
                            listener.onStateChanged(msg.what, "network reconnected, you can restart recording.");
                        }
                        break;
                    case State.MSG_CODEC_TYPE_CHANGED:
                        for (EasyStreaming.UStreamingStateListener listener : listeners) {
                            listener.onStateChanged(msg.what, msg.arg1);
                        }
                        break;
                    default:
                        break;
                }
                // arg1 may also carry a preview/recording start code
                switch (msg.arg1) {
                    case STATE_IDLE:
                        return;
                    case STATE_PREVIEWING:
                        return;
                    case STATE_PREVIEWED:
                        for (EasyStreaming.UStreamingStateListener listener : listeners) {
                            listener.onStateChanged(State.MSG_START_PREVIEW, "start preview");
                        }
                        return;
                    case STATE_RECORDING:
                        for (EasyStreaming.UStreamingStateListener listener : listeners) {
                            listener.onStateChanged(State.MSG_START_RECORDING, "start recording");
                        }
                        break;
                    default:
                        break;
                }
            }
        };
            // The monitor must be created after the handler because it is given it. The controller
            // shares the same handler, so all state changes reach the same listener set.
            monitor = new NetworkSpeedWatchDog(this.profile.context, handler);
            // Starts watching as soon as the session exists, before any recording has begun.
            monitor.startWatch();
            // The controller keeps the same profile object, and reset() later replaces it directly
            // through controller.profile.
            controller = new EasyStreamingController(handler, this.profile);
    }

    /**
     * Leaves context, aspectFrameLayout and encodingType null, so reset() relies on the values the
     * profile already holds.
     */
    public EasyStreamingImpl(UStreamingProfile profile) {
        // The set must exist before initialize, because the handler it creates reads listeners on
        // every message.
        listeners = new CopyOnWriteArraySet();
        initialize(profile);
    }

    private static void validateProfile(UStreamingProfile profile)
    {
        if (profile == null)
            throw new IllegalArgumentException("UStreamingProfile is null.");
        if (profile.aspectFrameLayout == null)
            throw new IllegalArgumentException("UStreamingProfile.aspectFrameLayout is null.");
        if (profile.context == null)
            throw new IllegalArgumentException("UStreamingProfile.context is null.");
    }

    /**
     * Although synchronized, it caches nothing: each call builds and returns a new instance.
     */
    public static synchronized EasyStreamingImpl getInstance(@NonNull UStreamingProfile profile)
    {
        return new EasyStreamingImpl(profile);
    }

    @Override
    public void addListener(EasyStreaming.UStreamingStateListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EasyStreaming.UStreamingStateListener listener)
    {
        listeners.remove(listener);
    }

    @Override
    public void applyFilter(int filter)
    {
        // Only FILTER_NONE and FILTER_BEAUTIFY are passed on, and only while the controller is
        // active; any other value, or a call made before the renderer exists, is ignored without a
        // log.
        if ((controller.renderer != null) && (controller.isActive()))
            if ((filter == FILTER_NONE) || (filter == FILTER_BEAUTIFY))
                controller.renderer.setFilter(filter);
    }

    @Override
    public void applyFilterLevel(float beautify, float brighten, float denoise, float sharpen)
    {
        if ((controller.renderer != null) && (controller.isActive()))
            controller.renderer.setFilterLevel(beautify, brighten, denoise, sharpen);
    }

    @Override
    public int getNetworkUnstableStats()
    {
        // Reads the controller's counter directly, so the value can change between two calls.
        return controller.networkBlockCount;
    }

    @Override
    public boolean isRecording()
    {
        return controller.isRecording();
    }

    @Override
    public void mute(boolean mute)
    {
        if (controller.renderer != null)
            controller.renderer.setMuted(mute);
    }

    @Override
    public void onDestroy()
    {
        // The shutdown message is queued to the worker before the monitor is released. After this,
        // profile is null, so reset() logs and returns, while restart() and startRecording() throw
        // from validateProfile.
        controller.workHandler.obtainMessage(6).sendToTarget();
        // Releasing the monitor also means that later prepare and stop messages skip their monitor
        // calls.
        if (this.monitor != null) {
          this.monitor.stopSpeedMonitor();
          this.monitor.release();
          this.monitor = null;
        }
        if (this.profile != null) {
          this.profile.context = null;
          this.profile = null;
        }
    }

    @Override
    public void onPause() {
        // Asynchronous: it only queues message 4 on the controller's worker, and the pause itself
        // happens there later.
        controller.workHandler.obtainMessage(4).sendToTarget();
    }

    @Override
    public void onResume() {
        // Like onPause, this only queues a message (1) and returns without waiting.
        controller.workHandler.obtainMessage(1).sendToTarget();
    }

    @Override
    public void reset() {
        reset(profile);
    }

    @Override
    public void reset(UStreamingProfile profile) {
        if (profile == null) {
            L.e(TAG, "lifecycle->reset->failed->UStreamingProfile is null");
            return;
        }
        // Values from the deprecated constructors win over those in the given profile.
        if (this.encodingType != null) {
            profile.codecType = this.encodingType;
        }
        if (this.aspectFrameLayout != null) {
            profile.aspectFrameLayout = this.aspectFrameLayout;
        }
        else if (profile.getAspectFrameLayout() == null) {
            L.e(TAG, "lifecycle->reset->failed->UStreamingProfile UAspcetFrameLayout must be init, please call setAspectFrameLayout when build UUStreamingProfile.");
            return;
        }

        if (this.context != null) {
            profile.context = this.context;
        }
        else if (profile.getContext() == null) {
            L.e(TAG, "ifecycle->reset->failed->UStreamingProfile context must be init, please call setContext when build UStreamingProfile.");
            return;
        }

        // Whether or not the profiles are equal, the controller is pointed at this.profile before
        // message 7 is queued, so the worker sees the new profile.
        if (!profile.equals(this.profile)) {
            this.profile = profile;
        }
        controller.profile = this.profile;
        controller.workHandler.obtainMessage(7).sendToTarget();
    }

    @Override
    public void restart() {
        // Ignored while recording; it also throws if onDestroy has already cleared the profile.
        if (!isRecording()) {
                validateProfile(this.profile);
                if (SystemUtil.isNetworkConnected(this.profile.getContext())) {
                        Message message = controller.workHandler.obtainMessage();
                        message.what = 2;
                        // Removing any pending message 2 first collapses repeated calls into one:
                        // calls at 0 s and 3 s lead to a single restart at 8 s.
                        controller.workHandler.removeMessages(message.what);
                        controller.workHandler.sendMessageDelayed(message, 5000L);
                }
                else {
                    // Offline, nothing is queued; listeners receive MSG_NETWORK_DISCONNECT through
                    // the main handler.
                    handler.obtainMessage(State.MSG_NETWORK_DISCONNECT).sendToTarget();
                }
        }
    }

    @Override
    @Deprecated
    public void setStreamingStateListener(UStreamingStateListener listener)
    {
        // A null listener is ignored instead of being added.
        if (listener != null)
            addListener(listener);
    }

    @Override
    public void startRecording() {
        if (!isRecording()) {
            validateProfile(this.profile);
            if (SystemUtil.isNetworkConnected(this.profile.getContext())) {
                // The connectivity check runs on the calling thread before the start is handed to
                // the controller.
                this.controller.scheduleStart();
                return;
            }
            this.handler.obtainMessage(State.MSG_NETWORK_DISCONNECT).sendToTarget();
        }
    }

    @Override
    public void stopRecording() {
        controller.workHandler.obtainMessage(5).sendToTarget();
    }

    @Override
    public void switchCamera() {
        if ((controller.isActive()) && (controller.renderer != null) && (controller.session != null) && (!controller.switchingCamera)) {
            // The switchingCamera flag turns away a call that re-enters while a switch is in
            // progress. A front camera moves to id 0 and any other to id 1.
            controller.switchingCamera = true;
            if (controller.session.isFrontCamera()) {
                controller.renderer.switchCamera(UStreamingProfile.CAMERA_FACING_BACK);
            }
            else
                controller.renderer.switchCamera(UStreamingProfile.CAMERA_FACING_FRONT);
            controller.switchingCamera = false;
        }
    }

    @Override
    public void switchCamera(int cameraIndex) {
        // Only the two facing constants are accepted; any other index logs an error and returns.
        if ((cameraIndex != UStreamingProfile.CAMERA_FACING_BACK) && (cameraIndex != UStreamingProfile.CAMERA_FACING_FRONT)) {
            L.e(TAG, "lifecycle->camera->switchCamera failed, camera id just support Camera.CameraInfo.CAMERA_FACING_BACK or Camera.CameraInfo.CAMERA_FACING_FRONT");
            return;
        }
        if (controller.isActive()) {
            if (controller.renderer != null) {
                controller.renderer.switchCamera(cameraIndex);
            }
        }
        else {
            L.e(TAG, "lifecycle->camera->switchCamera failed, please call after start previewed");
        }
    }

    @Override
    public boolean toggleFlashMode() {
        // Returns false when there is no renderer; otherwise it returns whatever the renderer
        // reports.
        if (controller.renderer == null)
            return false;
        return controller.renderer.toggleFlash();
    }

    @Override
    public void toggleFilter()
    {
        if (controller.renderer != null)
            controller.renderer.toggleFilter();
    }

    public static void syncMobileConfig(@NonNull Context context, long expires) {
        // Passes rightNow as false, so a valid cache is kept.
        syncMobileConfig(context, expires, false);
    }

    public static void syncMobileConfig(@NonNull Context context, long expires, boolean rightNow) {
        // Connectivity is checked on the caller's thread; when offline, only a warning is logged
        // and no task starts.
        if (SystemUtil.isNetworkConnected(context)) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected final Void doInBackground(Void[] paramArrayOfVoid) {
                    DeviceAdapter adapter = DeviceAdapter.getInstance(context);
                    // expires is in seconds: 3600 becomes 3,600,000 ms.
                    long expiresMs = expires * 1000L;
                    boolean forceClear = rightNow;
                    // Reads the shared preferences through DeviceAdapter's static context instead
                    // of the context argument; mode 0 is MODE_PRIVATE.
                    SharedPreferences sharedPreferences = DeviceAdapter.context.getSharedPreferences("ucloud_device_adapter", 0);
                    int expired = 0;
                    // A missing "time" key reads as 0, so on a first run the cache counts as
                    // expired for any normal expires value. With time T and 3600 s, it expires
                    // once now reaches T + 3,600,000.
                    if (System.currentTimeMillis() >= sharedPreferences.getLong("time", 0L) + expiresMs) {
                        expired = 1;
                    }
                    if ((forceClear) || (expired != 0)) {
                        // clear() removes every key in this preferences file, so the content check
                        // below then finds nothing and the adapter is fetched again.
                        sharedPreferences.edit().clear().commit();
                    }
                    String cached;
                    String content;
                    // Only an empty cache leads to a network request; a cached value is just
                    // logged.
                    if (TextUtils.isEmpty(cached = sharedPreferences.getString("content", ""))) {
                        if (!TextUtils.isEmpty(content = adapter.requestDeviceInfo())) {
                            // The fetched content is stored together with the current time, which
                            // becomes the new base for the expiry check.
                            sharedPreferences.edit().putString("content", content).putLong("time", System.currentTimeMillis()).putLong("expires", expiresMs).commit();

                            L.d("UEasyStreaming", new StringBuilder("sync cloud adapter form server successed.").append(content).toString());
                        }
                        else {
                            L.d("UEasyStreaming", "cloud adapter: sync cloud adapter failed");
                        }
                    }
                    else {
                        L.d("UEasyStreaming", new StringBuilder("cloud adapter: sync cloud adapter from cache successed:").append(cached).toString());
                    }
                    return null;
                }
            }.execute();

            return;
        }

        L.w(TAG, "cloud adapter: network is disconnected.");
    }

    public static void initStreaming(String key)
    {
        // Stores the key through a static setter on the controller, so it applies to every
        // instance.
        EasyStreamingController.setAppKey(key);
    }
}
