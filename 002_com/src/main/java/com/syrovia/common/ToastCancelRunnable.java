/*
 * Wraps Toast.cancel in a Runnable so a handler can cancel the given toast later.
 */
package com.syrovia.common;

import android.widget.Toast;

public final class ToastCancelRunnable implements Runnable {
	private Toast toast;

	public ToastCancelRunnable(Toast toast) {
		this.toast = toast;
	}

	@Override
	public final void run() {
		toast.cancel();
	}
}
