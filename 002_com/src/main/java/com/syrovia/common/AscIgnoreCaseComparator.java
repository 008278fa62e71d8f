/*
 * Sorts strings in ascending order ignoring case, with null placed before any non-null string.
 */
package com.syrovia.common;

import java.util.Comparator;

/**
 * 无视字符串大小写升序比较
 */
public final class AscIgnoreCaseComparator implements Comparator<String> {
	@Override
	public final int compare(String object1, String object2) {
		return StringUtils.compareNullSafeIgnoreCase(object1, object2);
	}
}
