/*
 * Sorts strings in ascending case-sensitive order, with null placed before any non-null string.
 */
package com.syrovia.common;

import java.util.Comparator;

/**
 * 字符串升序比较
 */
public final class AscStringComparator implements Comparator<String> {
	@Override
	public final int compare(String object1, String object2) {
		return StringUtils.compareNullSafe(object1, object2);
	}
}
