/*
 * Runs the streaming session as a state machine on its own worker thread. Lifecycle commands
 * arrive as messages on workHandler (1 resume, 2 start, 3 stop and reset, 4 pause, 5 stop, 6
 * destroy, 7 restart), and handleMessage turns them into preview, permission, muxer and report
 * steps. The preview views and renderer are built on the callback handler's thread. Every outcome
 * returns to that handler as a message: state changes, a codec change, a signature failure, muxer
 * results and network blocks. Renderer and muxer callbacks arrive through the listener methods and
 * move the state from PREVIEWED to RECORDING and then RECORDED.
 */
package com.selvalio.live.internal.api;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.selvalio.common.logger.L;
import com.selvalio.common.util.DeviceUtils;
import com.selvalio.common.util.Md5;
import com.selvalio.common.util.SystemUtil;
import com.selvalio.live.UStreamingProfile;
import com.selvalio.live.internal.AVOptions;
import com.selvalio.live.internal.preview.BasePreview;
import com.selvalio.live.internal.preview.CameraPreview;
import com.selvalio.live.internal.preview.GlPreview;
import com.selvalio.live.internal.cloud.DeviceAdapter;
import com.selvalio.live.internal.cloud.LiveAccessClient;
import com.selvalio.live.internal.cloud.ReportClient;
import com.selvalio.live.internal.model.ReportData;
import com.selvalio.live.internal.model.SecretKeyDataModel;

import java.util.ArrayList;
import java.util.UUID;

public final class EasyStreamingController implements Handler.Callback, BasePreview.EventListener, BasePreview.StatusListener{

	final static String TAG = "UEasyStreaming";
	
	UStreamingProfile profile;
	
	/**
	 * Changed through setState, which notifies the callback handler, except in pauseInternal,
	 * which assigns it directly.
	 */
	private int state = EasyStreaming.STATE_IDLE;
	
	private Handler callbackHandler;
	
	/**
	 * Worker thread at audio priority that runs handleMessage; a destroy message quits it.
	 */
	private PriorityHandlerThread workThread;
	Handler workHandler;
	boolean switchingCamera = false;
	
	/**
	 * Built by prepareSession and null until the first resume or restart, which is why
	 * stopInternal checks it.
	 */
	AVOptions session;
	BasePreview renderer;

	/**
	 * Shared by all controllers and used to sign the access request, so it must be set before a
	 * start.
	 */
	private static String appKey;
	
	// camera id kept across pause and resume, -1 if none
	private int savedCameraId = -1;
	
	// related flags
	private boolean resumeOnStart = false;
	/**
	 * Counts onPause calls since the last full reset and is sent as arg1 of MSG_NETOWRK_BLOCKS.
	 */
	int networkBlockCount = 0;
	
	/**
	 * The worker thread starts at once, so each controller owns a thread until a destroy message
	 * quits it.
	 */
	public EasyStreamingController(Handler callbackHandler, UStreamingProfile profile){
		this.callbackHandler = callbackHandler;
		this.profile = profile;
		
		workThread = new PriorityHandlerThread("EasyStreamingImplInternal:Handle", Process.THREAD_PRIORITY_AUDIO);
		workThread.start();
		workHandler = new Handler(workThread.getLooper(), this);
	}
	
	/**
	 * Only a real change is reported, as what 3 with the new state in arg1; repeating the same
	 * state sends nothing.
	 */
	private void setState(int newState){
		if(state != newState){
			state = newState;
			callbackHandler.obtainMessage(3, state, 0).sendToTarget();
		}
	}
	
	/**
	 * Builds the session from the profile, lets DeviceAdapter adjust it for the device, and
	 * reports whether that changed the encoder. The views are then made on the callback thread, so
	 * this method returns before the preview exists.
	 */
	private void prepareSession(){
		session = AVOptions.fromProfile(profile, this);
		
		final EasyStreaming.UEncodingType initEncodeType = session.encodeType;
		
		L.d(TAG, "lifecycle->handle device compatiable before->"+session.toString());
		session = DeviceAdapter.adaptConfig(session);
		L.d(TAG, "lifecycle->handle device compatiable after->"+session.toString());
		
		// obtainMessage(what, obj) puts the 1 or 0 in obj as an Integer, not in arg1; 1 means the
		// adapter switched to MEDIA_CODEC.
		if (initEncodeType != null && !initEncodeType.equals(session.encodeType)) {
			L.d(TAG, "lifecycle->handle device compatiable after->encodectype changed");
			if(session.encodeType == EasyStreaming.UEncodingType.MEDIA_CODEC){
				callbackHandler.obtainMessage(EasyStreaming.State.MSG_CODEC_TYPE_CHANGED, 1).sendToTarget();
			}else{
				callbackHandler.obtainMessage(EasyStreaming.State.MSG_CODEC_TYPE_CHANGED, 0).sendToTarget();
			}
		}
		
		// reset the camera id if it's set before
		if(savedCameraId != -1){
			// Restores the camera chosen before the last pause, overriding the one that
			// fromProfile picked.
			session.cameraId = savedCameraId;
		}
		
		// set up the preview on the callback thread
		callbackHandler.post(new Runnable() {
			
			public void run() {
				try {
					// clear previous renderer
					if (renderer != null) {
						// The old renderer is paused and released before its view is removed from
						// the container.
						renderer.pause();
						renderer.release();
						renderer = null;
					}
					
					session.aspectFrameLayout.removeAllViews();
					
					// The ratio is height over width in portrait and width over height in
					// landscape, so a 640 by 480 capture gives 0.75 or 1.33. Any other orientation
					// keeps the previous ratio.
					if(session.videoCaptureOrientation == UStreamingProfile.ORIENTATION_PORTRAIT){
						session.aspectFrameLayout.setAspectRatio((float)session.videoCaptureHeight / session.videoCaptureWidth);
					}else if(session.videoCaptureOrientation == UStreamingProfile.ORIENTATION_LANDSCAPE){
						session.aspectFrameLayout.setAspectRatio((float)session.videoCaptureWidth / session.videoCaptureHeight);
					}
					
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
					lp.gravity = Gravity.CENTER;
					
					// MEDIA_CODEC gets a GLSurfaceView with GlPreview, which also takes this
					// controller as its status listener. Any other type gets a plain SurfaceView
					// with CameraPreview and only the event listener.
					if(session.encodeType == EasyStreaming.UEncodingType.MEDIA_CODEC){
						GLSurfaceView surfaceView = new GLSurfaceView(session.context);
						session.aspectFrameLayout.addView(surfaceView);
						
						// The new surface copies the container's Z order; the media-overlay
						// setting applies only when the surface is not on top.
						surfaceView.setZOrderOnTop(session.aspectFrameLayout.isZOrderOnTop());
						if (!session.aspectFrameLayout.isZOrderOnTop()) {
							surfaceView.setZOrderMediaOverlay(session.aspectFrameLayout.isZOrderMediaOverlay());
						}
						
						renderer = new GlPreview(session, surfaceView);
						renderer.setEventListener(EasyStreamingController.this);
						renderer.setStatusListener(EasyStreamingController.this);
						
						renderer.resume();
					}else{
						SurfaceView surfaceView = new SurfaceView(session.context);
						session.aspectFrameLayout.addView(surfaceView);
						
						surfaceView.setZOrderOnTop(session.aspectFrameLayout.isZOrderOnTop());
						if (!session.aspectFrameLayout.isZOrderOnTop()) {
							surfaceView.setZOrderMediaOverlay(session.aspectFrameLayout.isZOrderMediaOverlay());
						}
						
						renderer = new CameraPreview(session, surfaceView);
						renderer.setEventListener(EasyStreamingController.this);
						
						renderer.resume();
					}
				} catch (Exception e) {
					// A failure leaves the state unchanged and skips the auto start below; the
					// exception is only printed.
					e.printStackTrace();
					return;
				}
				
				// Reached only when the renderer resumed. resumeOnStart carries the recording
				// state from the last pause, so publishing starts again after a resume.
				setState(EasyStreaming.STATE_PREVIEWED);

				if (resumeOnStart) {
					scheduleStart();
				}
			}
		});
	}
	
	// describe the state of the session
	private String describeState() {
		if (state == EasyStreaming.STATE_IDLE) {
			return "lifecycle->state->STATE_IDLE";
		}
		if (state == EasyStreaming.STATE_PREVIEWED) {
			return "lifecycle->state->STATE_PREVIEWED";
		}
		if (state == EasyStreaming.STATE_RECORDED) {
			return "lifecycle->state->STATE_RECORDED";
		}
		if (state == EasyStreaming.STATE_PREVIEWING) {
			return "lifecycle->state->STATE_PREVIEWING";
		}
		if (state == EasyStreaming.STATE_RECORDING) {
			return "lifecycle->state->STATE_RECORDING";
		}
		return "lifecycle->state->unknown";
	}
	
	/**
	 * Queues a start on the worker thread after 300 ms. Any pending start is removed first, so
	 * several calls in a row give one start 300 ms after the last call. The new message is not
	 * queued yet, so removeMessages leaves it alone.
	 */
	public void scheduleStart() {
		Message msg = workHandler.obtainMessage();
		msg.what = 2;
		
		// remove any pending start message
		workHandler.removeMessages(msg.what);
		
		// delay 
		workHandler.sendMessageDelayed(msg, 300);
	}
	
	
	/**
	 * Stops the renderer and releases the muxer. With release true it also forgets the camera id,
	 * goes IDLE, and clears the auto start and the block count. switchingCamera is cleared either
	 * way.
	 */
	private void stopInternal(boolean release){
		if (renderer != null){
			renderer.stop();
		}
		

		if (session != null)
			session.releaseMuxer();
		
		// full reset back to idle
		if (release) {
			savedCameraId = -1;
			setState(EasyStreaming.STATE_IDLE);
			
			resumeOnStart = false;
			networkBlockCount = 0;
		}
		
		switchingCamera = false;
	}
	
	// check whether the publish url is allowed
	private boolean checkPublishPermission(){
		// Asks the access server whether session.domain may publish, signing the domain, the app
		// key and a timestamp in seconds. Only a response that reports failure returns false; if
		// the request throws, responseData stays null and publishing goes ahead.
		SecretKeyDataModel responseData = null;
		try {
			ArrayList<String> publishDomains = new ArrayList<String>();
			publishDomains.add(session.domain);
			
			String timestamp = (System.currentTimeMillis()/1000)+"";
			responseData = LiveAccessClient.getInstance().requestAccess(session.domain, "publish", publishDomains, "1.3.3", timestamp, SecretKeyDataModel.computeSignature(session.domain, appKey, timestamp).toLowerCase());
		} catch (Exception e) {
			L.e(TAG, e.toString());
		}
		
		// The refusal text reaches the callback as obj of MSG_SIGNATRUE_FAILED before false is
		// returned.
		if (responseData != null && !responseData.successful) {
			String msg = "Sorry " + responseData.message + ", please contact us AE AM.";
			callbackHandler.obtainMessage(EasyStreaming.State.MSG_SIGNATRUE_FAILED, msg)
					.sendToTarget();
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Drops to PREVIEWED without setState, so no state message is sent. The callback hears
	 * MSG_STOP instead, and only when the session was recording.
	 */
	private void pauseInternal(){
		stopInternal(false);
		
		if (state == EasyStreaming.STATE_RECORDING ||
				state == EasyStreaming.STATE_RECORDED) {
			state = EasyStreaming.STATE_PREVIEWED;
			callbackHandler.obtainMessage(EasyStreaming.State.MSG_STOP).sendToTarget();
		}
	}

	public boolean isRecording() {
		return state == EasyStreaming.STATE_RECORDING ||
				state == EasyStreaming.STATE_RECORDED;
	}
	
	/**
	 * Covers PREVIEWED and both recording states; IDLE and PREVIEWING are not active.
	 */
	boolean isActive() {
		return state == EasyStreaming.STATE_RECORDING
				|| state == EasyStreaming.STATE_PREVIEWED
				|| state == EasyStreaming.STATE_RECORDED;
	}

	public boolean handleMessage(Message msg) {
		switch(msg.what){
		case 1: // resume
			L.d(TAG, "lifecycle->state->handleOnResume");
			L.d(TAG, "lifecycle->state->"+describeState());
			// Releases any muxer left over but keeps the renderer, which prepareSession then
			// replaces.
			stopInternal(false); // not stopPreview
			
			// rebuild the session
			prepareSession(); 
			
			L.d(TAG, "lifecycle->state->"+describeState());
			
			break;
		case 2: // start
			L.d(TAG, "lifecycle->state->handleStart");
			L.d(TAG, "lifecycle->state->"+describeState());
			// A start is handled only in PREVIEWED, so a start that arrives before the preview is
			// ready does nothing.
			if (state == EasyStreaming.STATE_PREVIEWED) {
				stopInternal(false); // not stopPreview

				final boolean check = checkPublishPermission();
				if (check) {
					renderer.start(); // the first action
					
					// report to server
					try {
						// The start report is best effort: any exception while filling or sending
						// it is logged and publishing carries on. pid is a fresh hash of a random
						// UUID and the time, so it differs for each start.
						ReportData data = new ReportData();
						String timestamp = (System.currentTimeMillis()/1000)+"";
						data.host = profile.getStream().getPublishDomain();
						data.transaction = session.outputUrl;
						data.packageVersion = SystemUtil.getPackageName(session.context);
						data.pid = Md5.getMD5ofStr(UUID.randomUUID().toString()+System.currentTimeMillis());
						data.version = "1.3.3";
						data.deviceId = DeviceUtils.getDeviceId(session.context);
						data.env = DeviceUtils.getEnv();
						data.type = 2;
						data.timestamp = timestamp;
						data.event = 1;
						data.pushType = 2;
						data.msg = null;
						data.code = 101;
						data.vcodec = null;
						data.acodec = null;
						data.vbitrate = 0;
						data.abitrate = 0;
						ReportClient.getInstance().sendReport(data);
					} catch (Exception e) {
						L.d(TAG, "handle post report error:"+e.toString());
					}
				}else {
					// A refusal leaves the state at PREVIEWED, so pauseInternal sends no MSG_STOP;
					// the callback already has MSG_SIGNATRUE_FAILED.
					pauseInternal();
				}
			}
			L.d(TAG, "lifecycle->state->"+describeState());
			
			
			return true;
			
		case 3: // stop and reset
			
			// Stops publishing and resets fully to IDLE without rebuilding; only a resume (1) or
			// restart (7) message builds a preview again.
			pauseInternal();
			stopInternal(true);
			
			break;
			
		case 4: // pause
			L.d(TAG, "lifecycle->state->handleOnPause");
			L.d(TAG, "lifecycle->state->"+describeState());
			
			// Read before pauseInternal, which moves a recording state back to PREVIEWED and would
			// make this false.
			resumeOnStart = isRecording();
			pauseInternal();
			
			if(renderer != null)
				renderer.pause();
			
			// remember the camera id
			if(session != null)
				savedCameraId = session.cameraId;
			
			// Goes IDLE but keeps the camera id and resumeOnStart, so the next resume restores the
			// camera and, if it was recording, schedules a start.
			setState(EasyStreaming.STATE_IDLE);
			
			L.d(TAG, "lifecycle->state->"+describeState());
			
			return true;
			
		case 6: // destroy
			L.d(TAG, "lifecycle->state->handleOnDestroy");
			L.d(TAG, "lifecycle->state->"+describeState());
			
			// stopInternal(true) already sets IDLE, so the setState below sends nothing new.
			stopInternal(true);
			if(renderer != null)
				renderer.release();
			
			setState(EasyStreaming.STATE_IDLE);
			L.d(TAG, "lifecycle->state->"+describeState());
			// Quitting the looper ends the worker thread; messages sent to workHandler after this
			// are not handled.
			workThread.quit();
			
			break;
			
		case 5: // stop
			
			// Keeps the preview and the camera id; only the muxer goes, and a recording state
			// returns to PREVIEWED.
			pauseInternal();
			
			break;
			
		case 7: // restart
			
			// The full reset clears resumeOnStart, so the rebuilt preview does not start
			// publishing by itself.
			pauseInternal();
			stopInternal(true);
			// rebuild the session
			prepareSession(); 
			
			break;
		}
		return true;
	}

	@Override
	public void onStart() {
		L.d(TAG, "lifecycle->muxer->prepared successed");
		// A prepared muxer moves the state to RECORDING, and a first progress of 0 moves it on to
		// RECORDED.
		callbackHandler.obtainMessage(EasyStreaming.State.MSG_PREPARED_SUCCESSED).sendToTarget();
		setState(EasyStreaming.STATE_RECORDING);
	}

	@Override
	public void onStop(int reason) {
		// A failed prepare drops back to PREVIEWED and passes the code to the callback as arg1.
		L.e(TAG, "lifecycle->muxer->prepared failed:"+reason);
		pauseInternal();
		callbackHandler.obtainMessage(EasyStreaming.State.MSG_PREPARED_FAILED, reason, 0).sendToTarget();
	}
	
	@Override
	public void onProgress(int num) {
		L.d(TAG, "lifecycle->muxer->start");
		// Only num 0 changes the state; any other value is just logged.
		if (num == 0) {
			setState(EasyStreaming.STATE_RECORDED);
		}
	}
	
	@Override
	public void onError(int error) {
		L.e(TAG, "lifecycle->muxer->write frame failed:"+error);
		// A failed write stops publishing the same way and reports the code as arg1 of
		// MSG_MUXER_FAILED.
		pauseInternal();
		callbackHandler.obtainMessage(EasyStreaming.State.MSG_MUXER_FAILED, error, 0).sendToTarget();
	}
	
	@Override
	public void onPause() {
		// Each call raises the count, so the callback sees 1, 2, 3 and so on until a full reset
		// sets it back to 0.
		networkBlockCount++;
		
		callbackHandler.obtainMessage(EasyStreaming.State.MSG_NETOWRK_BLOCKS, networkBlockCount, 0).sendToTarget();
	}
	
	@Override
	public void onResume() {
		L.d(TAG, "lifecycle->muxer->stop");
	}

	@Override
	public void onOpen() {
		L.d(TAG, "lifecycle->encoder->audio->start");
	}
	
	@Override
	public void onClose() {
		L.d(TAG, "lifecycle->encoder->audio->stop");
	}

	@Override
	public void onState(int state) {
		L.d(TAG, "lifecycle->encoder->audio->error:"+state);
	}
	
	public static void setAppKey(String key) {
		appKey = key;
	}

}
