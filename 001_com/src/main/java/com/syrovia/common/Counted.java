/*
 * Declares one method, count(), through which an implementing object reports an int value.
 */
package com.syrovia.common;

public interface Counted {
	public int count();
}
