package com.syrovia.common;

import android.os.Handler;
import android.os.Message;

final class StateHandlerCallback implements Handler.Callback {
	private StateMachine stateMachine;

	public StateHandlerCallback(StateMachine machine) {
		stateMachine = machine;
	}

	@Override
	public final boolean handleMessage(Message msg) {
		// Each message becomes an event, with msg.what as the event id and arg1 as arg.
		stateMachine.dispatchEventWithArg(msg.what, msg.arg1, msg.obj);
		return true;
	}

}
