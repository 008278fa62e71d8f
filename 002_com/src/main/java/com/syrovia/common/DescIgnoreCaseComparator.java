/*
 * Sorts strings in descending order ignoring case by swapping the arguments, so null ends up after
 * every non-null string.
 */
package com.syrovia.common;

import java.util.Comparator;

/**
 * 无视字符串大小写降序比较
 */
public final class DescIgnoreCaseComparator implements Comparator<String> {
	@Override
	public final int compare(String object1, String object2) {
		return StringUtils.compareNullSafeIgnoreCase(object2, object1);
	}
}
