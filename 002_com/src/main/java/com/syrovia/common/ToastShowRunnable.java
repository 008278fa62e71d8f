/*
 * Wraps Toast.show in a Runnable so a handler can show the given toast later.
 */
package com.syrovia.common;

import android.widget.Toast;

public final class ToastShowRunnable implements Runnable {
	private Toast toast;

	public ToastShowRunnable(Toast toast) {
		this.toast = toast;
	}

	@Override
	public final void run() {
		toast.show();
	}
}
