/*
 * Broadcast receiver that accepts any intent delivered to it and does nothing in response.
 */
package com.syrovia.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ActionReceiver extends BroadcastReceiver {
    public ActionReceiver() {}

    @Override
    public final void onReceive(Context context, Intent intent) {
    }
}
