/*
 * Mutable int holder that compares equal to Integers, other holders and decimal text with the same
 * value. Its hash is the value itself. Static helpers format ints and bytes as zero-padded hex,
 * join two bytes into a 16-bit value, and turn Integers, holders, StringUtils wrappers and
 * decimal, 0x-hex or 0b-binary text into a new holder. Input that can't be converted gives null.
 */
package com.syrovia.common;

import android.text.TextUtils;

/**
 * 整型值辅助
 */
public final class IntValue {
    /**
     * 整型值
     */
    public int value;

    /**
     * 默认构造器
     */
    public IntValue() {
    }

    /**
     * 构造器
     *
     * @param value 整型值
     */
    public IntValue(int value) {
        this.value = value;
    }

    private IntValue(long value) {
        // The cast keeps the low 32 bits: 4294967295 (0xFFFFFFFF) becomes -1.
        this.value = (int) value;
    }

    /**
     * 比较字符串与当前对象是否相同
     *
     * @param text 字符串
     * @return 如果字符串不为空且与当前字符串相同返回true, 否则false
     */
    private boolean equalsString(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // Exact match with Integer.toString, so "7" equals 7 but "07", "+7" and " 7" do not.
        return toString().equals(text);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // An Integer is compared by its int value.
        if (obj instanceof Integer) {
            Integer val = (Integer) obj;
            return val != null && value == val.intValue();
        }
        if (obj instanceof IntValue) {
            IntValue val = (IntValue) obj;
            return val != null && value == val.value;
        }
        // A StringUtils is compared through its value text, by the same rule as a plain String.
        if (obj instanceof StringUtils) {
            return equalsString(((StringUtils) obj).value);
        }
        if (obj instanceof String) {
            return equalsString((String) obj);
        }

        // For any other type this is Object identity.
        return super.equals(obj);
    }

    @Override
    public final String toString() {
        return Integer.toString(value);
    }

    @Override
    public final int hashCode() {
        // The hash is the value itself, so equal holders have equal hashes.
        return value;
    }

    /**
     * 将字节型值转换成字符串
     *
     * @param value     字节型值
     * @param upperCase 使用大写
     * @return 字符串
     */
    public static String toHexString(byte value, boolean upperCase) {
        return toHexString(value, upperCase, TextOptions.Separator.None);
    }

    /**
     * 将字节型值转换成字符串
     *
     * @param value     字节型值
     * @param upperCase 使用大写
     * @param separator 使用分隔符
     * @return 字符串
     */
    public static String toHexString(byte value, boolean upperCase, TextOptions.Separator separator) {
        // & 0xff makes the byte unsigned: (byte) -1 becomes 255 and prints as "ff" rather than
        // "ffffffff".
        return toHexString(value & 0xff, upperCase, separator);
    }

    /**
     * 将整型值转换成字符串
     *
     * @param value 整型值
     * @return 转换后的字符串
     */
    public static String toHexString(int value) {
        return toHexString(value, false, TextOptions.Separator.None);
    }

    /**
     * 将整型值转换成字符串
     *
     * @param value     整型值
     * @param upperCase 使用大写
     * @param separator 使用分隔符
     * @return 字符串
     */
    public static String toHexString(int value, boolean upperCase, TextOptions.Separator separator) {
        // The prefix depends on the separator: Space adds one leading space, WithOx adds "0x", and
        // None adds nothing.
        String format = "";
        switch (separator) {
            case Space:
                format += " ";
                break;

            case WithOx:
                format += "0x";
                break;

            case None:
            default:
                break;
        }

        // A negative value, or one of 0x10000 or more, uses 8 digits in two's complement, so -1
        // gives "ffffffff".
        if (value >= 0x10000 || value < 0) {
            return String.format(format + "%08" + (upperCase ? "X" : "x"), value);
        }

        // Values from 0x100 to 0xFFFF use 4 digits, so 0x1A gives "1a" but 0x1A2 gives "01a2".
        if (value >= 0x100) {
            return String.format(format + "%04" + (upperCase ? "X" : "x"), value);
        }

        // Values from 0 to 0xFF use 2 digits, so 5 gives "05".
        return String.format(format + "%02" + (upperCase ? "X" : "x"), value);
    }

    /**
     * 将两个字节合并成整型值，B为高八位，A为低八位
     *
     * @param A 低字节
     * @param B 高字节
     * @return 合并后的整型值
     */
    public static int combineBytes(byte A, byte B) {
        int t1 = 0;
        // Masking stops sign extension: A = (byte) 0xFF with B = 0 gives 255, not -1. A = 0x34
        // with B = 0x12 gives 0x1234.
        t1 = t1 | ((int) A & 0xFF);
        int t2 = 0;
        t2 = t2 | ((int) B & 0xFF);
        t2 <<= 8;
        t1 = t1 | t2;
        return t1;
    }

    /**
     * 获取对象对应的整型值对象
     *
     * @param obj 对象
     * @return 整型值对象
     */
    public static IntValue valueOf(Object obj) {
        // null input gives null, not a holder with value 0.
        if (obj == null) {
            return null;
        }

        if (obj instanceof Integer) {
            // Always returns a new holder, so the result never shares state with an IntValue
            // passed in.
            return new IntValue(((Integer) obj).intValue());
        }

        if (obj instanceof IntValue) {
            return new IntValue(((IntValue) obj).value);
        }

        if (obj instanceof StringUtils) {
            // The wrapper is unwrapped and its text goes through the string parsing below.
            obj = ((StringUtils) obj).value;
        }

        if (obj instanceof String) {
            String text = ((String) obj).trim();
            if (!TextUtils.isEmpty(text)) {
                try {
                    // The prefix is only checked on text longer than 2, so "0x" alone goes to
                    // parseInt, fails and gives null.
                    if (text.length() > 2) {
                        String sFlag = text.substring(0, 2);
                        if (sFlag.compareToIgnoreCase("0x") == 0) {
                            // Parsed as a long, so eight hex digits such as FFFFFFFF fit before
                            // narrowing to -1.
                            return new IntValue(Long.parseLong(text.substring(2), 16));
                        }

                        if (sFlag.compareToIgnoreCase("0b") == 0) {
                            return new IntValue(Long.parseLong(text.substring(2), 2));
                        }
                    }

                    // Plain decimal must fit in an int. "2147483648" throws and ends up as null.
                    return new IntValue(Integer.parseInt(text));
                } catch (Exception e) {
                    // Any parse failure is printed and falls through to null.
                    e.printStackTrace();
                }
            }
        }

        // Also reached for unsupported types such as Double, and for empty or blank text.
        return null;
    }
}
