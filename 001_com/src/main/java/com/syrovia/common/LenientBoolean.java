/*
 * Boolean holder with lenient parsing: parseBoolean judges a string by its first non-blank
 * character, and equals compares the held value with booleans, holders or strings parsed that way.
 */
package com.syrovia.common;

import android.text.TextUtils;

public final class LenientBoolean {
    public boolean value = false;
    public static boolean parseBoolean(String s, boolean def) {
        if (TextUtils.isEmpty(s))
            return def;

        s = s.trim();
        if (TextUtils.isEmpty(s))
            return def;

        // Only the first character counts, so "yes", "true", "1" and "+" give true, while "no",
        // "0" and "-1" give false.
        switch (s.charAt(0)) {
            case 'T':
            case 'Y':
                return true;
            case 'F':
            case 'N':
                return false;
            case 't':
            case 'y':
                return true;
            case 'f':
            case 'n':
                return false;
            case '0':
                return false;
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return true;

            case 'O':
            case 'o':
                // O and o need a second character: "on" gives true, but "O" and "off" give false.
                return (s.length() != 1) && ((s.charAt(1) == 'n') || (s.charAt(1) == 'N'));

            case '-':
                return false;
            case '+':
                return true;

            // Anything unrecognised, such as "maybe", returns def.
            default:
                return def;
        }
    }

    public LenientBoolean() {
        this.value = false;
    }

    public LenientBoolean(boolean value) {
        this.value = value;
    }

    private boolean matchesString(String s) {
        if (TextUtils.isEmpty(s))
            return false;

        // Parsing with a default of false means an unrecognised string equals a holder of false.
        return value == parseBoolean(s, false);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj instanceof LenientBoolean) {
            return value == ((LenientBoolean) obj).value;
        } else if (obj instanceof Boolean) {
            return value == ((Boolean) obj).booleanValue();
        } else if (obj instanceof IntHolder) {
            return matchesString(((IntHolder) obj).value);
        } else if (obj instanceof String) {
            return matchesString((String) obj);
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public final String toString() {
        return value ? "yes" : "no";
    }

    @Override
    public final int hashCode() {
        // Uses the same constants as Boolean.hashCode, so equal values hash alike.
        return value ? 1231 : 1237;
    }
}
