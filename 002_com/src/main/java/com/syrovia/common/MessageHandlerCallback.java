/*
 * Handler callback that hands every message to WorkThread.handleMessage and returns its result
 * unchanged.
 */
package com.syrovia.common;

import android.os.Handler;
import android.os.Message;

public final class MessageHandlerCallback implements Handler.Callback {
	private WorkThread handler;

	public MessageHandlerCallback(WorkThread handler) {
		this.handler = handler;
	}

	@Override
	public final boolean handleMessage(Message msg) {
		// A false result lets the Handler run its own handleMessage as well.
		return handler.handleMessage(msg);
	}
}
