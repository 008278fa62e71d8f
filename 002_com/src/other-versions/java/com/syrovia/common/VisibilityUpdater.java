/*
 * Runs on the main handler a limited number of times to detect changes in app visibility and in
 * the active activity. It stores each new value in AppState, and only on a change does it log it
 * and send message 2 or 3.
 */
package com.syrovia.common;

import android.app.Activity;

import com.syrovia.view.DzWindow;
import com.syrovia.view.MainHandler;

public final class VisibilityUpdater implements Runnable {
	@Override
	public final void run() {
		synchronized (AppState.lock) {
			// Reposting happens before the checks, so an exception cannot stop the schedule; a
			// counter of 3 gives three runs 300 ms apart.
			if (--AppState.counter > 0) {
				MainHandler.instance().postDelayed(this, 300L);
			}
		}

		// Each check has its own try block, so a failure in one does not skip the other.
		try {
			AppState.Visibility newVisibility;
			boolean isVisible = AppState.isVisible();
			if (!isVisible) {
				newVisibility = AppState.Visibility.Hidden;
			} else {
				// A visible app counts as Visible only when currentVisibility reports Visible;
				// otherwise it is Locked.
				newVisibility = AppState.currentVisibility() == AppState.Visibility.Visible ? AppState.Visibility.Visible : AppState.Visibility.Locked;
			}
			if (AppState.visibility != newVisibility) {
				AppState.visibility = newVisibility;
				Logger logger = AppState.logger;
				if (logger.isEnabled()) {
					logger.log("Application's visibility is changed to " + newVisibility);
				}
				// 2: 可见性已改变
				AppState.mainHandler.send(2, newVisibility);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			Activity newActivity = DzWindow.getActiveActivity();
			if (newActivity != AppState.activity) {
				AppState.activity = newActivity;
				Logger logger = AppState.logger;
				if (logger.isEnabled()) {
					logger.log("Active activity is changed to " + newActivity);
				}
				// 3: 活动窗口已改变
				AppState.mainHandler.send(3, newActivity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
