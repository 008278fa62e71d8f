package com.syrovia.common;

import java.util.Comparator;

/**
 * Ascending and case-insensitive, with nulls sorted first.
 */
final class StrIgnoreCaseAscComparator implements Comparator<String> {
	@Override
	public final int compare(String s1, String s2) {
		return IntHolder.compareIgnoreCaseNullSafe(s1, s2);
	}
}
