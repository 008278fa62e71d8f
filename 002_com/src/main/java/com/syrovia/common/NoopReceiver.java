/*
 * Broadcast receiver that accepts any intent and does nothing with it.
 */
package com.syrovia.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class NoopReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		// Nothing.
	}
}
