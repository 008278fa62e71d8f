/*
 * Posted to a looper's handler, this ends that looper's loop; messages still pending are dropped
 * by quit.
 */
package com.syrovia.common;

import android.os.Looper;

public final class LooperQuitRunnable implements Runnable {
	private Looper looper;

	public LooperQuitRunnable(WorkThread handler, Looper looper) {
		this.looper = looper;
	}

	@Override
	public final void run() {
		looper.quit();
	}
}
