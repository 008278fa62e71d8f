/*
 * Reads string resources through the application context and adds formatting and backslash-escape
 * expansion on top, with each step returning null on failure.
 */
package com.syrovia.view;

import android.text.TextUtils;
import android.util.TypedValue;

import com.syrovia.common.AppUtils;

/**
 * 字符串资源访问封装类
 */
public abstract class ResourceStrings {
    private static TypedValue typedValue = new TypedValue();

    /**
     * 根据资源 ID 获取字符串
     *
     * @param id    资源ID
     * @return 返回当前系统中对应当前资源的语言的字符串
     */
    public static String getResourceString(int id) {
        // Every call reuses the one shared TypedValue, so access is serialised on it. Resource
        // references are resolved, and a non-string resource or any thrown error gives null.
        synchronized (typedValue) {
            try {
                AppUtils.getContext().getResources().getValue(id, typedValue, true);
                if (typedValue.type != TypedValue.TYPE_STRING) {
                    return null;
                }

                CharSequence string = typedValue.string;
                if (string == null) {
                    return null;
                }

                return string.toString();
            } catch (Throwable e) {
                return null;
            }
        }
    }

    /**
     * 根据资源 ID 获取格式化字符串
     *
     * @param id        资源ID
     * @param formats   格式化参数
     * @return 获取当前系统中对应当前资源的语言的字符串，已经格式化
     */
    public static String getFormattedResourceString(int id, Object... formats) {
        try {
            String format = getResourceString(id);
            if (format == null) {
                return null;
            }

            return String.format(format, formats);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * 根据资源 ID 获取转义后的转义字符串
     *
     * @param id        资源ID
     * @param formats   格式化参数
     * @return 返回当前系统中对应当前资源的语言的字符串，已经转义和格式化
     */
    public static String getEscapedFormattedString(int id, Object... formats) {
        String str = getFormattedResourceString(id, formats);
        if (TextUtils.isEmpty(str)) {
            return str;
        }

        // After formatting, turns the two-character sequences backslash-r, backslash-n and
        // backslash-t into real control characters, so text passed in as a format argument is
        // converted too. For example, a\nb written with a literal backslash becomes a, a line
        // break, then b.
        return str.replace("\\r", "\r").replace("\\n", "\n").replace("\\t", "\t");
    }
}
