package com.syrovia.common;

/**
 * A counting semaphore on this object's monitor: acquire takes one count and release adds one.
 */
public final class MessageQueue {

	private int count;

	/*** Create a semaphore with a count of 0. */
	public MessageQueue() {
		count = 0;
	}

	/*** Wait for and take one count of the semaphore. */
	public final synchronized boolean acquire() {
		try {

			// Waits at most once. If woken with no count, or if interrupted, it returns false
			// instead of waiting again.
			if (count <= 0)
				super.wait();

			int n = 0;
			if ((n = count) > 0) {
				count = n - 1;
				return true;
			}
			else {
				return false;
			}

		}
		catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}

	}

	public final synchronized boolean acquireTimed(long timeout){
		try {

			if (count <= 0)
				super.wait(timeout);

			int n = 0;
			if ((n = count) > 0) {
				count = n - 1;
				return true;
			}
			else {
				return false;
			}

		}
		catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}

	}

	/*** Release ownership of the semaphore object. */
	public final synchronized void release() {
		int n = 0;
		if ((n = count) > 0) {
			this.count = n + 1;
		}
		else {
			this.count = 1;
			super.notifyAll();
		}
	}

	/**
	 * Raises the count only from empty, so repeated calls never add more than one.
	 */
	public final synchronized void ensureSignaled() {
		if (count <= 0) {
			count = 1;
			super.notifyAll();
		}
	}
}
