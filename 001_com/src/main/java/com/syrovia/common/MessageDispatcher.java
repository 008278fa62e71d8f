package com.syrovia.common;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/******************************************************
 * 消息分发类，采用观察者设计模式，即一个对象的改变要以通知的方式更新其他对象的状态，几个对象之间保持松耦合的关系，
 * 在MessageDispatcher中以数组的形式实现多个对象的管理以及消息的传递。
 ******************************************************/

public final class MessageDispatcher {

	private ArrayList<Handler> handlers = new ArrayList<Handler>();
	
	/**
	 * Each handler gets its own copy, because one Message cannot sit in two queues. Returns false
	 * when no handler is registered.
	 */
	private synchronized boolean dispatchMessage(Message msg){
		if (handlers.size() <= 0)
			return false;
		
		for (Handler h : handlers) {
			h.sendMessage(Settings.copyMessage(msg));
		}
		return true;
	}

	/**
	 * Null and duplicates are ignored, so each handler gets one copy per send.
	 */
	public final synchronized void addHandler(Handler h) {
		if ((h != null) && !handlers.contains(h))
			handlers.add(h);
	}

	public final synchronized void removeHandler(Handler h) {
		if (h != null)
			handlers.remove(h);
	}

	public final boolean sendIntent(int what, Object obj) {
		return dispatchMessage(Message.obtain(null, what, 0, 0, obj));
	}

	@Override
	public final String toString() {
		return "ProcessIntent [mHandlers=" + handlers + "]";
	}

}
