/*
 * Appends File.separator to a non-empty directory path unless it already ends with one; null or
 * empty input passes through unchanged.
 */
package com.syrovia.common;

import android.text.TextUtils;

import java.io.File;

/**
 * 路径操作支持函数
 * 
 */
public abstract class PathUtils {
	static {
		Logger.getLogger("DzCommon");
	}

	/**
	 * 保证目录路径以文件分隔符结尾
	 * 
	 * @param dir 目录路径
	 * @return 以文件分隔符结尾的目录路径
	 */
	public static String addTrailingSeparator(String dir) {
		if (TextUtils.isEmpty(dir))
			return dir;

		if (dir.endsWith(File.separator))
			return dir;

		return dir + File.separator;
	}
}
