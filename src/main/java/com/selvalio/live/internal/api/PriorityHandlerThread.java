/*
 * A HandlerThread that sets its own scheduling priority before it starts its looper.
 */
package com.selvalio.live.internal.api;

import android.os.HandlerThread;
import android.os.Process;

/**
 *	The HandlerThread with priority
 */
public final class PriorityHandlerThread extends HandlerThread {
	private final int priority;
	
	public PriorityHandlerThread(String name, int priority) {
		super(name);
		
		// always runs at audio priority, whatever is passed
		this.priority = Process.THREAD_PRIORITY_AUDIO;
	}

	@Override
	public void run() {
		// This runs inside run(), so it changes the new thread and not the one that constructed
		// it.
		Process.setThreadPriority(priority);
		
		super.run();
	}

}
