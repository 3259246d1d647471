/*
 * The Java side of a native muxer. The constructor loads the native libraries once per process,
 * binds a MuxerHandler to a Looper, and passes a weak reference to itself into native_init. Native
 * code reports events through postEventFromNative, which resolves that reference and posts a
 * Message to the handler. handleMessage runs on the handler's Looper thread and passes each known
 * event code to every registered listener. mNativeMediaExter is the handle that native code reads
 * and writes, and handleMessage drops events while it is zero.
 */
package com.selvalio.live.internal;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.selvalio.common.annotations.AccessedByNative;
import com.selvalio.common.annotations.CalledByNative;
import com.selvalio.common.logger.L;
import com.selvalio.live.internal.preview.BasePreview;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArraySet;

public class MediaX264Muxer extends BaseMuxer {

  @AccessedByNative
  private long mNativeMediaExter;           // native handle

  private static final String logTag = "UEasyStreaming";

  private int muxerType = 2;
  private MuxerHandler handler;
  private PowerManager.WakeLock wakeLock = null;

  /**
   * A copy-on-write set, so listeners can be added or removed while the handler thread iterates
   * over it, and each listener is stored only once.
   */
  public CopyOnWriteArraySet<BasePreview.EventListener> listeners;

  public MediaX264Muxer(int muxerType) {
    this.muxerType = muxerType;
    listeners = new CopyOnWriteArraySet<>();
    // load libs once per process
    synchronized (MediaX264Muxer.class) {
      if (!librariesLoaded) {
        loader.loadLibrary("uffmpeg");
        loader.loadLibrary("usdl");
        loader.loadLibrary("uutil");
        loader.loadLibrary("uext");
        librariesLoaded = true;
      }
    }

    Looper looper;
    // Events are delivered on the creating thread's Looper when it has one, and otherwise on the
    // main Looper.
    if ((looper = Looper.myLooper()) != null) {
      handler = new MuxerHandler(this, looper);
    } else if ((looper = Looper.getMainLooper()) != null) {
      handler = new MuxerHandler(this, looper);
    } else {
      handler = null;
    }
    // Passing a WeakReference lets postEventFromNative drop events for a muxer that has already
    // been garbage collected.
    native_init(new WeakReference<Object>(this), this.muxerType);
  }

  private native int native_init(Object self, int muxerType);

  public native int native_start(int timeout);

  private native int native_pause(int timeout);

  private native int native_set(String metaData, String extras, String type);

  private native int native_set(String metaData, byte[] chunk, long len);

  private native String native_get(String metaData);

  public native int native_stop();

  public native int native_release();

  public native int native_reset();

  private native void native_finalize();

  /**
   * 设置日志等级
   *
   * @param level
   */
  public native void setNativeLogLevel(int level);

  public static class LibraryLoader {
    /**
     * load so
     */
    public void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException {
      System.loadLibrary(libName);
    }

    LibraryLoader() {}
  }

  private static LibraryLoader loader = new LibraryLoader();
  private static volatile boolean librariesLoaded = false;

  final class MuxerHandler extends Handler {
    private WeakReference<MediaX264Muxer> muxerRef;
    private MediaX264Muxer owner;

    public MuxerHandler(MediaX264Muxer muxer, Looper looper) {
      super(looper);
      owner = MediaX264Muxer.this;
      muxerRef = new WeakReference<MediaX264Muxer>(muxer);
    }

    @Override
    public final void handleMessage(Message msg) {
      MediaX264Muxer muxer;
      if ((muxer = muxerRef.get()) == null) return;
      if (muxer.mNativeMediaExter == 0) return;

      L.d(logTag, "lifecycle->muxer->sw->msg.what = " + msg.what + "," + msg.arg1 + "," + msg.arg2);

      // Codes not listed here are ignored; 267 goes through dispatchPeriodicUpdate, which
      // throttles it.
      switch (msg.what) {
        case 260:
          for (BasePreview.EventListener listener : owner.listeners) {
            listener.onError(msg.arg1);
          }
          break;
        case 264:
          for (BasePreview.EventListener listener : owner.listeners) {
            listener.onStop(msg.arg1);
          }
          break;
        case 267:
          owner.dispatchPeriodicUpdate();
          break;
        case 906:
          for (BasePreview.EventListener listener : owner.listeners) {
            listener.onProgress(msg.arg1);
          }
          break;
        case 907:
          for (BasePreview.EventListener listener : owner.listeners) {
            listener.onStart();
          }
          break;
      }
    }
  }

  /**
   * call back from native
   * @param weakThiz
   * @param what
   * @param arg1
   * @param arg2
   * @param obj
   */
  @CalledByNative
  protected static void postEventFromNative(Object weakThiz, int what, int arg1, int arg2, Object obj) {
    if (weakThiz == null) {
      return;
    }

    // weakThiz is the WeakReference given to native_init; a muxer that has been collected, or one
    // without a handler, gets no event.
    MediaX264Muxer muxer = (MediaX264Muxer) ((WeakReference) weakThiz).get();
    if (muxer == null) {
      return;
    }
    if (muxer.handler != null) {
      Message m = muxer.handler.obtainMessage(what, arg1, arg2, obj);
      muxer.handler.sendMessage(m);
    }
  }

  public final void setStringOption(String metaData, String chunk) throws IllegalStateException {
    // Passes null as the third argument; these setters discard the int that native_set returns.
    native_set(metaData, chunk, null);
  }

  public final void setStringOptionWithValue(String parameter, String value, String state) throws IllegalStateException {
    native_set(parameter, value, state);
  }

  public final void setBinaryOption(String metaData, byte[] chunk, long len) throws IllegalStateException {
    native_set(metaData, chunk, len);
  }

  @SuppressLint("Wakelock")
  public void setWakeLock(boolean enabled) {
    if (muxerType == 2) {
      return;
    }
  }

  private long lastUpdateTime = 0L;

  /**
   * Calls onPause on every listener at most once per 5000 ms. lastUpdateTime starts at 0, so the
   * first call fires; for example, calls at t, t+3000 and t+5001 notify at t and t+5001 only.
   */
  public final void dispatchPeriodicUpdate() {
    if (listeners != null) {
      long currentTime = System.currentTimeMillis();
      if (currentTime - lastUpdateTime > 5000) {
        for (BasePreview.EventListener listener : listeners) {
          listener.onPause();
        }
        lastUpdateTime = currentTime;
      }
    }
  }
}
