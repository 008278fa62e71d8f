/*
 * Calls AppState.update(100L), then reposts itself on the main handler every second until removed.
 */
package com.syrovia.common;

import com.syrovia.view.MainHandler;

public final class PeriodicTask implements Runnable {
	@Override
	public final void run() {
		AppState.update(100L);
		MainHandler.instance().postDelayed(this, 1000L);
	}
}
