/*
 * Reports whether a non-empty path names an existing file or directory; empty or null paths yield
 * false.
 */
package com.melbebex.www.jcprintersdk.util;

import android.text.TextUtils;

import java.io.File;

public class FontUtil {
    public static boolean isHasFontFamilyFile(String familyPath){
        if (TextUtils.isEmpty(familyPath)||familyPath ==null){
            return false;
        }
        File file = new File(familyPath);
        return  file.exists();
    }
}
