/*
 * Sorts File objects by comparing their absolute paths with FileUtils.nameComparator. A null file
 * sorts before any non-null one, and two nulls are equal.
 */
package com.syrovia.common;

import java.io.File;
import java.util.Comparator;

/**
 * 自定义的文件排序比较器
 */
public final class FileComparator implements Comparator<File> {
    /**
     * 比较器方法
     *
     * @param left  文件对象
     * @param right 文件对象
     * @return 比较结果
     */
    public final int compare(File left, File right) {
        if (left == null) {
            return right == null ? 0 : -1;
        }
        if (right == null) {
            return 1;
        }

        return FileUtils.nameComparator.compare(left.getAbsolutePath(), right.getAbsolutePath());
    }
}
