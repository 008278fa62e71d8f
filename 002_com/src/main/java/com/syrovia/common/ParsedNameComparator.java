/*
 * Orders file names in stages and moves to the next stage only on a tie. An empty name sorts
 * first, then base names are compared ignoring case, then sequence numbers as integers, then
 * suffixes ignoring case, and finally the whole strings ignoring case.
 */
package com.syrovia.common;

import android.text.TextUtils;

import java.util.Comparator;

/**
 * 解析文件名比较器
 *
 * @see java.util.Comparator
 */
public final class ParsedNameComparator implements Comparator<String> {
    /**
     * 比较方法
     *
     * @param left  文件全名
     * @param right 文件全名
     * @return 比较结果
     */
    @Override
    public final int compare(String left, String right) {
        // 左值为空时，右值也为空则认为两个相等，否则左值较小
        if (TextUtils.isEmpty(left)) {
            return TextUtils.isEmpty(right) ? 0 : -1;
        }

        // 左值不为空而右值为空，则左值较大
        if (TextUtils.isEmpty(right)) {
            return 1;
        }

        // 定义左值的解析文件名
        FileUtils.NameParts pnLeft = new FileUtils.NameParts(left);
        // 定义右值的解析文件名
        FileUtils.NameParts pnRigh = new FileUtils.NameParts(right);
        // 左右值名称的差值，如果不相等返回它用于比较
        int val = pnLeft.baseName.compareToIgnoreCase(pnRigh.baseName);
        if (val != 0) {
            return val;
        }

        // 文件名称没有差值的前提下，比较文件序号
        if (pnLeft.number > pnRigh.number) {
            return 1;
        }
        if (pnLeft.number < pnRigh.number) {
            return -1;
        }

        // 文件序号没有差异的前提下，比较扩展名
        val = pnLeft.suffix.compareToIgnoreCase(pnRigh.suffix);
        if (val != 0) {
            return val;
        }
        // 按文件全名比较
        return left.compareToIgnoreCase(right);
    }
}
