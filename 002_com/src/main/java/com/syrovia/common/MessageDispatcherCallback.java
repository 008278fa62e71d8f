/*
 * Handler callback that turns each message into a StateMachine event, passing what, arg1 and obj;
 * arg2 and bundle data are not forwarded.
 */
package com.syrovia.common;

import android.os.Handler;
import android.os.Message;

public final class MessageDispatcherCallback implements Handler.Callback {
	private StateMachine dispatcher;

	public MessageDispatcherCallback(StateMachine dispatcher) {
		this.dispatcher = dispatcher;
	}

	@Override
	public final boolean handleMessage(Message msg) {
		dispatcher.dispatchEventWithArg(msg.what, msg.arg1, msg.obj);
		// Returning true marks the message handled, so the Handler's own handleMessage is not
		// called.
		return true;
	}
}
