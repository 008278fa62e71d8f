/*
 * Orders path strings naturally: empty ones come first, then the order follows the NameParts base
 * ignoring case, the trailing number, the suffix, and finally the whole string.
 */
package com.syrovia.common;

import android.text.TextUtils;

import java.util.Comparator;

final class NameComparator implements Comparator<String> {

	@Override
	public final int compare(String object1, String object2) {
		if (TextUtils.isEmpty(object1)) {
			if (!TextUtils.isEmpty(object2))
				return -1;
		} else if (TextUtils.isEmpty(object2))
			return 1;
		else {
			FileUtils.NameParts np1 = new FileUtils.NameParts(object1);
			FileUtils.NameParts np2 = new FileUtils.NameParts(object2);

			int ret = np1.baseName.compareToIgnoreCase(np2.baseName);
			if (ret != 0)
				return ret;

			// Numbers compare as values, so "img2.jpg" sorts before "img10.jpg"; a name without
			// digits has -1 and comes first.
			if (np1.number > np2.number)
				return 1;

			if (np1.number < np2.number)
				return -1;

			ret = np1.suffix.compareToIgnoreCase(np2.suffix);
			if (ret != 0)
				return ret;

			return object1.compareToIgnoreCase(object2);
		}
		return 0;
	}
}
