package com.syrovia.common;

import java.util.Comparator;

/**
 * Descending: the arguments are swapped, so nulls sort last.
 */
final class StrDescComparator implements Comparator<String> {
	@Override
	public final int compare(String s1, String s2) {
		return IntHolder.compareNullSafe(s2, s1);
	}
}
