/*
 * Tracks network connectivity and reports traffic speed and elapsed publishing time to the
 * caller's Handler. The constructor registers a connectivity receiver at once, and only release
 * unregisters it. startWatch must run before the start*Monitor calls. It starts a thread with its
 * own Looper and WatchDogHandler, and until that handler exists the timer helpers post nothing.
 * Each monitor posts a message that reschedules itself while its enabled flag stays set, and these
 * fields are shared between the caller's thread and the watchdog thread.
 */
package com.selvalio.live.internal.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selvalio.common.logger.L;

import java.lang.ref.WeakReference;

public final class NetworkSpeedWatchDog implements StreamingMonitor, Runnable {

	private static final String TAG = "UEasyStreaming";
	
	private Context context;
	private Handler handler;
	
	private ConnectivityReceiver receiver;
	private IntentFilter filter;
	
	private long lastTxBytes = 0;
	private long lastRxBytes = 0;
	
	private boolean speedEnabled;
	private boolean durationEnabled;

	private long durationStartMs = 0;

	private boolean watching;
	
	private WatchDogHandler watchDogHandler;
	
	private final Object lock = new Object();
	private boolean threadReady;
	
	public NetworkSpeedWatchDog(Context context, Handler handler){
		this.context = context;
		this.handler = handler;
		
		receiver= new ConnectivityReceiver();
		filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		this.context.registerReceiver(receiver, filter);
	}
	
	@Override
	public void startSpeedMonitor() {
		// Baseline totals, so the first tick at delay 0 reports only the traffic since this
		// snapshot.
		lastRxBytes = TrafficStats.getTotalRxBytes();
		lastTxBytes = TrafficStats.getTotalTxBytes();
		speedEnabled = true;
		
		startSpeedTimer(0);
	}

	@Override
	public void startDurationMonitor() {
		durationEnabled = true;
		// Zero means not yet started, so the first MSG_DURATION tick stamps the current time and
		// reports 0 seconds.
		durationStartMs = 0;
		
		startDurationTimer(0);
	}

	@Override
	public void stopDurationMonitor() {
		durationEnabled = false;
		
		// The handler is null when no watch thread is running, and then only the flag is cleared.
		if(watchDogHandler != null){
			watchDogHandler.removeMessages(WatchDogHandler.MSG_DURATION);
		}
	}
	
	@Override
	public void startWatch(){
		synchronized (lock) {
			if(watching){
				L.w(TAG, "NetworkSpeedWatchDog thread running when startWatch requested");
				return;
			}
			
			// Set before the thread starts, so a second startWatch call returns early instead of
			// starting another looper.
			watching = true;
			final Thread t = new Thread(this, "NetworkSpeedWatchDog");
			t.start();
			
			// Blocks until run() has created watchDogHandler and set threadReady. The loop checks
			// the flag again after every wakeup, and an interrupt is ignored so waiting goes on.
			while(!threadReady){
				try{
					lock.wait();
				}catch(final InterruptedException e){
					
				}
			}
		}
	}
	
	@Override
	public void stopSpeedMonitor() {
		speedEnabled = false;

		if(watchDogHandler != null){
			watchDogHandler.removeMessages(WatchDogHandler.MSG_NETWORK);
		}
		
		// Stopping the speed monitor always stops the duration monitor too.
		this.stopDurationMonitor();
	}

	@Override
	public void release() {
		// Clearing watching lets a later startWatch start a new thread. Pending ticks are dropped
		// and a single MSG_QUITE is posted so the looper ends.
		if(watchDogHandler != null && watching){
			watching = false;
			
			watchDogHandler.removeMessages(WatchDogHandler.MSG_NETWORK);
			watchDogHandler.removeMessages(WatchDogHandler.MSG_RETRY);
			watchDogHandler.removeMessages(WatchDogHandler.MSG_DURATION);
			watchDogHandler.removeMessages(WatchDogHandler.MSG_QUITE);
			
			watchDogHandler.obtainMessage(WatchDogHandler.MSG_QUITE).sendToTarget();
		}
		
		// drop pending speed reports
		handler.removeMessages(EasyStreaming.State.MSG_NETWORK_SPPED);
		
		if(receiver != null && context != null){
			context.unregisterReceiver(receiver);
			// Nulled so a second release does not unregister the receiver twice.
			receiver = null;
		}
	}

	final class ConnectivityReceiver extends BroadcastReceiver {
		
		private int networkState = 0;
		
		private int connectedState = 1;
		private int disconnectedState = -1;
		/**
		 * It starts at 0, neither connected nor disconnected, so the first broadcast takes the
		 * final else branch. That branch records the state and reports only a disconnect.
		 * MSG_NETWORK_RECONNECT is sent only on a change from -1 to 1.
		 */
		private int lastNetworkState;
		
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("android.net.conn.CONNECTIVITY_CHANGE")){
				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				
				if(info != null && info.isAvailable()){
					networkState = connectedState;
				}else{
					networkState = disconnectedState;
				}

				if(networkState == connectedState && lastNetworkState == disconnectedState){
					lastNetworkState = networkState;
					// arg1 carries the connection type, and any type other than Wi-Fi or Ethernet
					// is reported as TYPE_MOBILE.
					if(info.getType() == ConnectivityManager.TYPE_WIFI){
						handler.obtainMessage(EasyStreaming.State.MSG_NETWORK_RECONNECT, ConnectivityManager.TYPE_WIFI, 0).sendToTarget();
					}else if(info.getType() == ConnectivityManager.TYPE_ETHERNET){
						handler.obtainMessage(EasyStreaming.State.MSG_NETWORK_RECONNECT, ConnectivityManager.TYPE_ETHERNET, 0).sendToTarget();
					}else if(info.getType() == ConnectivityManager.TYPE_MOBILE){
						handler.obtainMessage(EasyStreaming.State.MSG_NETWORK_RECONNECT, ConnectivityManager.TYPE_MOBILE, 0).sendToTarget();
					}else{
						handler.obtainMessage(EasyStreaming.State.MSG_NETWORK_RECONNECT, ConnectivityManager.TYPE_MOBILE, 0).sendToTarget();
					}
				}else if(networkState == disconnectedState && lastNetworkState == connectedState){
					lastNetworkState = networkState;
					handler.obtainMessage(EasyStreaming.State.MSG_NETWORK_DISCONNECT, disconnectedState, 0).sendToTarget();
				}else{
					lastNetworkState = networkState;
					if(networkState == disconnectedState)
						handler.obtainMessage(EasyStreaming.State.MSG_NETWORK_DISCONNECT, disconnectedState, 0).sendToTarget();
				}
			}
		}
	}
	
	
	/**
	 * 		duration and net speed monitor handler
	 */
	public final class WatchDogHandler extends Handler {
		// for report speed
		static final int MSG_NETWORK = 1;
		// for report duration
		static final int MSG_DURATION = 2;
		// for retry
		static final int MSG_RETRY = 4;
		// for quitting the looper
		static final int MSG_QUITE = 3;
		
		// watchdog weak reference
		private WeakReference<NetworkSpeedWatchDog> dogRef;
		
		public WatchDogHandler(NetworkSpeedWatchDog watchDog){
			super();
			dogRef = new WeakReference<>(watchDog);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final int what = msg.what;
			Object obj = msg.obj;
			
			// The weak reference is only checked for null, and the cases below read the outer
			// instance's fields directly.
			final NetworkSpeedWatchDog dog = dogRef.get();
			
			if(dog == null){
				L.w(TAG, "NetworkSpeedWatchDogHandler.handleMessage: dog is null");
				return;
			}
			
			switch (what) {
			case MSG_NETWORK:
				
				if (speedEnabled) {
					
					// Sent plus received bytes since the last tick, halved because ticks are 2000
					// ms apart, which gives bytes per second. For example, 300000 tx plus 100000
					// rx gives 200000. Negative results are reported as 0.
					int speed = (int)(TrafficStats.getTotalTxBytes() - lastTxBytes + TrafficStats.getTotalRxBytes() - lastRxBytes);
					speed /= 2;
					lastTxBytes = TrafficStats.getTotalTxBytes();
					lastRxBytes = TrafficStats.getTotalRxBytes();

					if (handler != null)
						handler.obtainMessage(EasyStreaming.State.MSG_NETWORK_SPPED, speed > 0 ? speed : 0, 0).sendToTarget();
					
					// Rescheduling keeps the loop going until speedEnabled is cleared.
					startSpeedTimer(2000);
				}
				
				break;
			case MSG_DURATION:
				
				if (durationEnabled) {
					if (durationStartMs == 0)
						durationStartMs = System.currentTimeMillis();
					
					// Whole seconds since the first tick: 5500 ms gives 5, sent as a Long in obj.
					final long duration = (System.currentTimeMillis() - durationStartMs) / 1000;
					if (handler != null)
						handler.obtainMessage(EasyStreaming.State.MSG_PUBLISH_STREAMING_TIME, duration).sendToTarget();

					startDurationTimer(1000);
				}
				
				break;
			case MSG_QUITE:
				// quitSafely, on API 18 and later, still delivers messages already due before it
				// stops. quit drops all pending messages.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
					Looper.myLooper().quitSafely();
				}else{
					Looper.myLooper().quit();
				}
				
				break;
			default:
				throw new RuntimeException("Unexpected msg what=" + what);
			}
		}
	}

	@Override
	public void run() {
		// The Looper must exist before WatchDogHandler is built, since its no-argument super()
		// binds to the current thread's looper.
		Looper.prepare();
		
		synchronized (lock) {
			watchDogHandler = new WatchDogHandler(this);
			threadReady = true;
			
			lock.notify();
		}

		// Returns only after MSG_QUITE. Nulling the handler afterwards makes later timer calls
		// post nothing.
		Looper.loop();
		
		synchronized (lock) {
			threadReady = false;
			L.d(TAG, "lifecycle->network->watchdog->ready ? "+threadReady);
			
			watchDogHandler = null;
		}
	}
	
	
	// start the monitor
	private void startSpeedTimer(int delayMillis){
		Message msg = Message.obtain();
		msg.what = WatchDogHandler.MSG_NETWORK;
		
		if (watchDogHandler != null) {
			// Any pending tick of the same kind is removed first, so at most one is ever queued.
			watchDogHandler.removeMessages(msg.what);
			watchDogHandler.sendMessageDelayed(msg, delayMillis);
		}
	}
	
	private void startDurationTimer(int delayMillis){
		Message msg = Message.obtain();
		msg.what = WatchDogHandler.MSG_DURATION;
		
		if (watchDogHandler != null) {
			watchDogHandler.removeMessages(msg.what);
			watchDogHandler.sendMessageDelayed(msg, delayMillis);
		}
	}
}
