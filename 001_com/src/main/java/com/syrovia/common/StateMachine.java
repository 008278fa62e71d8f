package com.syrovia.common;

import android.os.Handler;
import android.os.Message;

/**
 * The state is read as four bytes, and each nonzero byte is one nesting level: 0x0201 is substate
 * 0x01 inside 0x02. A smaller byte is a deeper level.
 */
public abstract class StateMachine {
	private static Logger log = Logger.getLogger("MiniFsm");
	private static boolean debugEnabled = false;

	private String name;
	private int state = 0;
	public int stateMask = 0;

	private byte transitionStatus = 0;
	private int pendingState, pendingArg;
	private Object pendingObj;

	private Handler handler;

	// 进入状态时传给onStateEvent的事件
	private static final int STATE_EVENT_ENTER = 0x7F0000F1;
	// 离开状态时传给onStateEvent的事件
	private static final int STATE_EVENT_EXIT = 0x7F0000F2;

	// 延时消息的ID
	private static final int MSG_ENTER_STATE_BASE = 0x7F0000F3;
	private static final int MSG_ENTER_STATE_FIRST = MSG_ENTER_STATE_BASE + 0;
	private static final int MSG_ENTER_STATE_SECOND = MSG_ENTER_STATE_BASE + 1;
	private static final int MSG_ENTER_STATE_THIRD = MSG_ENTER_STATE_BASE + 2;
	private static final int MSG_ENTER_STATE_FOURTH = MSG_ENTER_STATE_BASE + 3;

	// 发送到队列中的状态事件消息ID
	private static final int MSG_STATE_EVENT = 0x500000;

	public StateMachine(String smName) {
		name = smName;
	}

	/**
	 * Ids 0 to 9 move into the private message range; larger or negative ids pass through
	 * unchanged.
	 */
	private static int toEventWhat(int stateEventId) {
		if ((stateEventId < 0) || (stateEventId >= 10))
			return stateEventId;
		else
			return stateEventId + MSG_ENTER_STATE_BASE;
	}

	private void removeStateMessage(int stateEventId) {
		if (handler == null)
			return;

		int msgId = toEventWhat(stateEventId);
		handler.removeMessages(msgId);
	}

	/**
	 * An earlier pending message with the same id is removed, so only the latest delay counts.
	 */
	private void sendStateDelayed(int stateEventId, long delayMillis) {
		removeStateMessage(stateEventId);
		ensureHandler();
		int msgId = toEventWhat(stateEventId);
		handler.sendEmptyMessageDelayed(msgId, delayMillis);
	}

	private boolean hasStateMessage(int stateEventId) {
		if (handler == null)
			return false;
		int msgId = toEventWhat(stateEventId);
		return handler.hasMessages(msgId);
	}

	/**
	 * 状态事件的回调函数；进入和离开状态时也会以相应的事件调用
	 *
	 * @param stateBit
	 *            当前状态中相关的部分
	 * @param stateEvent
	 *            事件
	 * @param arg
	 *            事件参数1
	 * @param obj
	 *            事件参数2
	 * @return 非0时不再分发给其他状态
	 */
	public abstract int onStateEvent(int stateBit, int stateEvent, int arg, Object obj);

	/**
	 * 设置状态机当前的状态
	 *
	 * @param stateEvent
	 *            新的状态
	 */
	public final void dispatchEvent(int stateEvent) {
		setState(stateEvent, 0, null);
	}

	/**
	 * 设置状态机当前的状态
	 *
	 * @param newState
	 *            新的状态
	 * @param arg
	 *            状态迁移参数1<br/>
	 */
	public final void setState(int newState, int arg) {
		setState(newState, arg, null);
	}

	/**
	 * 设置状态机当前的状态
	 *
	 * @param newState
	 *            新的状态
	 * @param arg
	 *            状态迁移参数1
	 * @param obj
	 *            状态迁移参数2
	 */
	public final void setState(int newState, int arg, Object obj) {
		// 新状态和老状态相同时，直接返回，不做任何操作
		final int curState = state;
		if (newState == curState)
			return;

		// 如果已经有状态迁移，挂起本次操作
		if (transitionStatus != 0) {
			transitionStatus = 2;
			pendingState = newState;
			pendingArg = arg;
			pendingObj = obj;
			return;
		}

		// 找出离开(source)和进入(target)状态的最低字节掩码
		int source = lowestByteMask(curState);
		int target = lowestByteMask(newState);
		int position = -1;

		// 下面的循环用于找出新状态和老状态相同的部分
		// 如果position为0，那结束循环，防止死循环
		while (position != 0) {
			if ((position & curState) == (position & newState))
				break;
			position <<= 8; // 下一个字节
		}

		// 进入新的循环迁移之前，先设置标记。
		// 标记当前正在迁移中，这样如果迁移回调函数中，重设状态的时候，可以挂起操作，以免遇到死循环
		transitionStatus = 1;

		// Exits run deepest first: 0x0102 to 0x0201 exits 0x0102 and then 0x0100.
		while (true) {
			if (source == position || source == 0)
				break;

			// 触发离开状态的事件回调
			onStateEvent(curState & source, STATE_EVENT_EXIT, arg, obj);

			source <<= 8; // 下一个字节
		}

		// Set between the two phases, so exit callbacks see the old state and enter callbacks the
		// new one.
		state = newState;

		int src = (position >>> 8) | 0xFF000000;
		// With the sign bit cleared, a deeper mask is larger. Entering is skipped when the new
		// state is shallower, for example new state 0 with target 0.
		if ((src & 0x7FFFFFFF) <= (target & 0x7FFFFFFF)) {
			// Enters run outermost first: 0x0102 to 0x0201 enters 0x0200 and then 0x0201.
			while (true) {
				// 触发进入状态的事件回调
				onStateEvent(newState & src, STATE_EVENT_ENTER, arg, obj);

				if (src == target)
					break;

				src |= src >>> 8; // 下一个字节
			}
		}

		// 如果迁移过程的回调函数中，尝试设置新的状态，是挂起操作，在迁移完成后在此进行处理
		if (transitionStatus == 2) {
			transitionStatus = 0;
			obj = pendingObj;
			pendingObj = null;
			// The deferred call runs only after the flag is reset, so it performs a full
			// transition of its own.
			setState(pendingState, pendingArg, obj);
		} else {
			transitionStatus = 0;
		}
	}

	/**
	 * 触发一个事件给状态机
	 *
	 * @param stateEvent
	 *            事件内容
	 *
	 * @return onStateEvent返回的第一个非0值；状态改变时返回1；否则返回0
	 */
	public final int dispatchEventResult(int stateEvent) {
		return dispatchEventWithArg(stateEvent, 0, null);
	}

	/**
	 * 触发一个事件给状态机
	 *
	 * @param stateEvent
	 *            事件内容
	 * @param arg
	 *            事件参数1
	 *
	 * @return onStateEvent返回的第一个非0值；状态改变时返回1；否则返回0
	 */
	public final int dispatchEventWithArg(int stateEvent, int arg) {
		return dispatchEventWithArg(stateEvent, arg, null);
	}

	/**
	 * 触发一个事件给状态机
	 *
	 * @param stateEvent
	 *            事件内容
	 * @param arg
	 *            事件参数1
	 * @param obj
	 *            事件参数2
	 *
	 * @return onStateEvent返回的第一个非0值；状态改变时返回1；否则返回0
	 */
	public int dispatchEventWithArg(int stateEvent, int arg, Object obj) {
		// 遍历所有的状态，每一个设置的状态都执行一遍相应的事件
		int startEvent = lowestByteMask(state); // 找出当前状态的最低字节掩码
		int event = startEvent;
		int prevState = state;

		// Each level receives the state masked to that level and above, deepest first. A state of
		// 0 dispatches nothing.
		while ((state & event) != 0) {
			int result = 0;

			// A throwing handler is logged and counts as 0, so outer levels still get the event.
			try {
				result = onStateEvent(state & event, stateEvent, arg, obj);
			} catch (Exception e) {
				log.errorf("%s.stateEvent(0x%08X, 0x%08X, %d, ...) failed for exception [%s]!", name, state & event, stateEvent, arg,
						e.getMessage());
			}

			if (result != 0)
				return result;

			// 如果当前状态有变化，则直接结束
			if (prevState != state)
				return 1;

			event <<= 8; // 下一个字节
		}

		return 0;
	}

	/**
	 * 发送一个事件到状态机队列中
	 *
	 * @param what
	 *            未使用
	 * @param arg
	 *            事件参数1
	 * @param obj
	 *            事件参数2
	 */
	public final boolean sendMessageToState(int what, int arg, Object obj) {
		ensureHandler();
		Message msg = handler.obtainMessage(MSG_STATE_EVENT, arg, 0, obj);
		if (msg == null)
			return false;

		msg.sendToTarget();
		return true;
	}

	/**
	 * 将Runnable作业发送到状态的内部Handler来执行。
	 *
	 * @param runnable
	 *            要执行的作业。
	 *
	 * @return 返回false表示Runnable对象没有被提交到Handler队列（Handler尚未创建，或提交失败）。
	 */
	public final synchronized boolean postToHandler(Runnable runnable) {
		// This does not create the handler, so it returns false until ensureHandler has run.
		return (handler == null) ? false : handler.post(runnable);
	}

	public final boolean isStateSet(int stateFlag) {
		return (stateFlag == (lowestByteMask(stateFlag) & state));
	}

	public final void enterStateDelayed(long delayMillis) {
		sendStateDelayed(MSG_ENTER_STATE_FIRST, delayMillis);
	}

	public final void enterSecondStateDelayed(long delayMillis) {
		sendStateDelayed(MSG_ENTER_STATE_SECOND, delayMillis);
	}

	public final void enterThirdStateDelayed(long delayMillis) {
		sendStateDelayed(MSG_ENTER_STATE_THIRD, delayMillis);
	}

	public final void enterFourthStateDelayed(long delayMillis) {
		sendStateDelayed(MSG_ENTER_STATE_FOURTH, delayMillis);
	}

	public final void enterFirstState() {
		removeStateMessage(MSG_ENTER_STATE_FIRST);
	}

	public final void enterSecondState() {
		removeStateMessage(MSG_ENTER_STATE_SECOND);
	}

	public final void enterThirdState() {
		removeStateMessage(MSG_ENTER_STATE_THIRD);
	}

	public final void enterFourthState() {
		removeStateMessage(MSG_ENTER_STATE_FOURTH);
	}

	public final boolean isSecondStatePending() {
		return hasStateMessage(MSG_ENTER_STATE_SECOND);
	}

	public final boolean isThirdStatePending() {
		return hasStateMessage(MSG_ENTER_STATE_THIRD);
	}

	/**
	 * Mask of the lowest nonzero byte and every byte above it: 0x00030000 gives 0xFFFF0000, and 0
	 * gives 0.
	 */
	private static int lowestByteMask(int value) {
		if ((value & 0x000000FF) != 0)
			return 0xFFFFFFFF;
		else if ((value & 0x0000FF00) != 0)
			return 0xFFFFFF00;
		else if ((value & 0x00FF0000) != 0)
			return 0xFFFF0000;
		else if ((value & 0xFF000000) != 0)
			return 0xFF000000;
		else
			return 0;
	}

	/**
	 * The handler binds to the Looper of the first calling thread, and all messages are handled
	 * there.
	 */
	public final synchronized void ensureHandler() {
		if (handler == null) {
			handler = new Handler(new StateHandlerCallback(this));
		}
	}
}
