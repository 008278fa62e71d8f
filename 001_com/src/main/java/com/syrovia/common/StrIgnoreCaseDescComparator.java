package com.syrovia.common;

import java.util.Comparator;

/**
 * Descending and case-insensitive by swapping arguments; nulls sort last.
 */
final class StrIgnoreCaseDescComparator implements Comparator<String> {
	@Override
	public final int compare(String s1, String s2) {
		return IntHolder.compareIgnoreCaseNullSafe(s2, s1);
	}
}
