/*
 * Mutable int wrapper with conversion helpers: zero-padded hex formatting, joining two bytes into
 * a little-endian 16-bit value, and lenient parsing from an Integer, an IntValue, an IntHolder or
 * text. equals and hashCode follow the wrapped value, so an IntValue matches an Integer holding
 * the same number.
 */
package com.syrovia.common;

import android.text.TextUtils;

import com.syrovia.common.Settings.HexSeparator;

public final class IntValue {
	/**
	 * 获取一个byte的16進制字符串
	 * 
	 * @param b 要顯示的值
	 * @param isUpper 是否使用大写字母
	 */
	public static String toHex(byte b, boolean isUpper) {
		return toHex(b, isUpper, HexSeparator.None);
	}

	public static String toHex(byte b, boolean isUpper, HexSeparator separator) {
		// Masking gives the unsigned value, so (byte)0xF0 prints as "f0" rather than as an
		// eight-digit negative number.
		return toHex(b & 0xFF, isUpper, separator);
	}

	public static String toHex(int value) {
		return toHex(value, false, HexSeparator.None);
	}

	/**
	 * 获取一个int的16進制字符串
	 * 
	 * @param i 要顯示的值
	 * @param isUpper 是否使用大写字母
	 * @param separator 前缀类型（空格、"0x"或无）
	 */
	public static String toHex(int i, boolean isUpper, HexSeparator separator) {
		String hs = "";
		switch (separator) {
		case WithOx:
			hs += "0x";
			break;
		case Space:
			hs += " ";
			break;
		}
		// The width follows the magnitude: 0x1234 gives "1234" and 0x5 gives "05". Any negative
		// value takes eight digits, e.g. -1 gives "ffffffff".
		if (i >= 0x10000 || i < 0)
			return String.format(hs + "%08" + (isUpper ? "X" : "x"), i);
		if (i >= 0x100)
			return String.format(hs + "%04" + (isUpper ? "X" : "x"), i);
		return String.format(hs + "%02" + (isUpper ? "X" : "x"), i);
	}

	/**
	 * low=0x34 and high=0x12 yield 0x1234 (4660); the result is never negative.
	 */
	public static int fromBytes(byte low, byte high) {
		int value = 0;
		value |= (high & 0xFF);
		value <<= 8;
		value |= (low & 0xFF);

		return value;
	}

	/**
	 * 盡量將傳入對象轉換成整型值。
	 * <p>
	 * 支持{@link Integer}，{@link IntValue}，{@link IntHolder}以及十进制、"0x"十六进制和"0b"二进制的字符串，无法转换时返回null。
	 * 
	 * @param obj 要转换的对象
	 */
	public static IntValue parse(Object obj) {
		if (obj == null)
			return null;

		if (obj instanceof Integer)
			return new IntValue((Integer) obj);

		if (obj instanceof IntValue)
			return new IntValue(((IntValue) obj).value);

		if (obj instanceof IntHolder)
			obj = ((IntHolder) obj).value;

		if (obj instanceof String) {
			String s = ((String) obj).trim();
			if (!TextUtils.isEmpty(s))
				try {
					// Prefixed text is parsed as a long and then narrowed to int, so "0xFFFFFFFF"
					// becomes -1. A bare "0x" is too short for this branch and falls through to
					// parseInt, which fails and yields null.
					if (s.length() > 2) {
						String prefix = s.substring(0, 2);
						if (prefix.compareToIgnoreCase("0x") == 0) {
							return new IntValue(Long.parseLong(s.substring(2), 16));
						}
						if (prefix.compareToIgnoreCase("0b") == 0) {
							return new IntValue(Long.parseLong(s.substring(2), 2));
						}
					}
					// Decimal text must fit in an int; overflow throws, and the catch turns it
					// into null.
					return new IntValue(Integer.parseInt(s));
				} catch (Exception e) {
					e.printStackTrace();
				}
		}

		return null;
	}

	public int value;

	public IntValue() {
	}

	public IntValue(int value) {
		this.value = value;
	}

	private IntValue(long value) {
		this.value = (int) value;
	}

	private boolean isSameString(String s) {
		if (TextUtils.isEmpty(s))
			return false;
		return toString().equals(s);
	}

	@Override
	public final boolean equals(Object o) {
		if (o == null)
			return false;

		if (o instanceof Integer) {
			return value == ((Integer) o).intValue();
		}

		if (o instanceof IntValue) {
			return value == ((IntValue) o).value;
		}

		if (o instanceof IntHolder)
			return isSameString(((IntHolder) o).value);

		// A string matches only the plain decimal form, so "16" equals 16 but "0x10" does not.
		if (o instanceof String) {
			return isSameString((String) o);
		}
		return super.equals(o);
	}

	@Override
	public final String toString() {
		return Integer.toString(value);
	}

	@Override
	public final int hashCode() {
		return value;
	}
}
