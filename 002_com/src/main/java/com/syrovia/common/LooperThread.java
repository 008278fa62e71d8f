/*
 * Thread that prepares a Looper, calls LooperHelper.attach with its name, then blocks in
 * Looper.loop until the looper quits.
 */
package com.syrovia.common;

import android.os.Looper;

public final class LooperThread extends Thread {
	private String threadName;

	public LooperThread(ThreadOwner owner, String threadName) {
		super();
		this.threadName = threadName;
	}

	@Override
	public final void run() {
		// prepare must run before attach and loop, because loop needs a Looper already bound to
		// this thread.
		Looper.prepare();
		LooperHelper.attach(threadName);
		Looper.loop();
	}
}
