/*
 * Orders File objects with nulls first, and otherwise by absolute path through
 * FileUtils.nameComparator, so numbered names sort numerically.
 */
package com.syrovia.common;

import java.io.File;
import java.util.Comparator;

final class FileComparator implements Comparator<File> {

	@Override
	public final int compare(File object1, File object2) {
		if (object1 == null) {
			if (object2 != null)
				return -1;
		} else if (object2 == null)
			return 1;
		else {
			return FileUtils.nameComparator.compare(object1.getAbsolutePath(), object2.getAbsolutePath());
		}

		return 0;
	}

}
