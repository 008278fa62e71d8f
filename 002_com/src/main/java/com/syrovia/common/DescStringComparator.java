/*
 * Sorts strings in descending case-sensitive order by swapping the arguments, so null ends up
 * last.
 */
package com.syrovia.common;

import java.util.Comparator;

/**
 * 字符串降序比较
 */
public final class DescStringComparator implements Comparator<String> {
	@Override
	public final int compare(String object1, String object2) {
		return StringUtils.compareNullSafe(object2, object1);
	}
}
