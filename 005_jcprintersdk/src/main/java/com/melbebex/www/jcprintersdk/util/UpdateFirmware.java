/*
 * Checks string arguments before an update: isParamUpdate needs every value to be non-blank, and
 * isVersionUpdate needs every value to be digits, a dot and exactly two digits.
 */
package com.melbebex.www.jcprintersdk.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class UpdateFirmware {

    /**
     * 判断参数是非否为空（更新参数时用）
     *
     * @return true:都不为空，false：至少一个为空
     */
    public static boolean isParamUpdate(String... str) {
        // A null element or a null array throws inside the try and is reported as false; calling
        // with no arguments gives true.
        try {
            for (String s : str) {
                if (TextUtils.isEmpty(s.trim())) {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    /**
     * 判断版本是否规范（版本更新用）
     *
     * @return true:都合规，false：至少一不合规，返回false
     */
    public static boolean isVersionUpdate(String... str) {
        //非负整数+“.两位数字”
        String pattern = "^[0-9]\\d*\\.\\d{2}$";
        // "1.05" and "12.30" pass, while "1.5", "1.050" and ".05" fail. A null element makes
        // Pattern.matches throw, which gives false.
        try {
            for (String s : str) {
                if (!Pattern.matches(pattern, s)) {
                    return false;
                }
                if (Pattern.matches(pattern, s)) {
                    Double.parseDouble(s);
                    continue;
                }
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

}
