/*
 * Handler callback that passes each message to its WorkThread's handleMessage; a false result lets
 * the Handler fall back to its own handling.
 */
package com.syrovia.common;

import android.os.Handler;
import android.os.Message;

final class WorkHandlerCallback implements Handler.Callback {
    private WorkThread owner;

    public WorkHandlerCallback(WorkThread owner) {
        this.owner = owner;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        return owner.handleMessage(msg);
    }
}
