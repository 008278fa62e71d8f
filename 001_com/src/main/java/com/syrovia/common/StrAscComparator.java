package com.syrovia.common;

import java.util.Comparator;

/**
 * Ascending order with nulls first; two nulls compare equal.
 */
final class StrAscComparator implements Comparator<String> {
	@Override
	public final int compare(String s1, String s2) {
		return IntHolder.compareNullSafe(s1, s2);
	}
}
