/*
 * Polls the app's visibility and the active activity, stores each in AppUtils and tells the work
 * thread (message 2 or 3) when either changes. Each run decrements AppUtils.countdown under its
 * lock and reposts itself 300 ms later while the countdown stays positive.
 */
package com.syrovia.common;

import android.app.Activity;

import com.syrovia.view.DzWindow;
import com.syrovia.view.MainHandler;

final class VisibilityUpdater implements Runnable {
    public VisibilityUpdater() {}

    @Override
    public final void run() {
        synchronized (AppUtils.lock) {
            // Rescheduling first keeps the chain going even if the checks below throw; a countdown
            // of 3 gives three runs.
            if (--AppUtils.countdown > 0) {
                MainHandler.getMainHandler().postDelayed(this, 300);
            }
        }

        try {
            AppUtils.Visibility vis;
            boolean visible = AppUtils.isAppVisible();
            // An app that is visible to the system but not reported as Visible by AppUtils counts
            // as Locked.
            if (!visible) {
                vis = AppUtils.Visibility.Hidden;
            } else if (AppUtils.getVisibility() != AppUtils.Visibility.Visible) {
                vis = AppUtils.Visibility.Locked;
            } else {
                vis = AppUtils.Visibility.Visible;
            }

            if (vis != AppUtils.visibility) {
                AppUtils.visibility = vis;

                if (AppUtils.logger.isInfo()) {
                    AppUtils.logger.infof("Application's visibility is changed to " + vis);
                }
                AppUtils.workThread.sendObjectMessage(2, AppUtils.visibility);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // Separate try blocks let the activity check run even when the visibility check fails.
        try {
            Activity activity = DzWindow.getActiveActivity();
            if (activity != AppUtils.activity) {
                AppUtils.activity = activity;

                if (AppUtils.logger.isInfo()) {
                    AppUtils.logger.infof("Active activity is changed to " + AppUtils.activity);
                }
                AppUtils.workThread.sendObjectMessage(3, AppUtils.activity);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
