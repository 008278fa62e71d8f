/*
 * Holds a mutable boolean and parses text into booleans by its first character. equals accepts
 * another holder, a Boolean, a String or a StringUtils holder, and parses text, so a holder set to
 * true equals "yes" or "on".
 */
package com.syrovia.common;

import android.text.TextUtils;

/**
 * 布尔值
 */
public final class BoolValue {
	public boolean value;

	public BoolValue() {
	}

	public BoolValue(boolean value) {
		this.value = value;
	}

	/**
	 * 解析 text 为布尔值。
	 */
	public static boolean parseBoolean(String text, boolean defaultValue) {
		// Only the first non-blank character decides: "yes", "true", "+" and "2" give true; "no",
		// "-5" and "0" give false; anything else, such as "x" or blank text, returns defaultValue.
		boolean result = defaultValue;
		if (!TextUtils.isEmpty(text)) {
			String s = text.trim();
			if (!TextUtils.isEmpty(s)) {
				switch (s.charAt(0)) {
				case 'Y':
				case 'y':
				case 't':
				case 'T':
				case '+':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					result = true;
					break;
				case 'N':
				case 'n':
				case '-':
				case 'f':
				case 'F':
				case '0':
					result = false;
					break;
				// A leading 'o' needs a second character: "on" is true, while "o" and "off" are
				// false.
				case 'o':
				case 'O':
					if (s.length() == 1) {
						result = false;
					} else if (s.charAt(1) == 'n' || s.charAt(1) == 'N') {
						result = true;
					} else {
						result = false;
					}
					break;
				default:
					break;
				}
			}
		}
		return result;
	}

	private boolean matchesValue(String text) {
		// Empty text never matches; otherwise unrecognised text parses as false, so it matches
		// only a holder set to false.
		return TextUtils.isEmpty(text) ? false : value == parseBoolean(text, false);
	}

	@Override
	public final boolean equals(Object o) {
		if (o == null) {
			return false;
		} else if (o instanceof BoolValue) {
			BoolValue i = (BoolValue) o;
			return i != null && value == i.value;
		} else if (o instanceof Boolean) {
			Boolean i = (Boolean) o;
			return i != null && value == i;
		} else if (o instanceof StringUtils) {
			StringUtils s = (StringUtils) o;
			return matchesValue(s.value);
		} else if (o instanceof String) {
			return matchesValue((String) o);
		} else {
			return super.equals(o);
		}
	}

	@Override
	public final int hashCode() {
		// Same constants as Boolean.hashCode, so a holder and an equal Boolean hash alike.
		return value ? 1231 : 1237;
	}

	@Override
	public final String toString() {
		return value ? "yes" : "no";
	}
}
