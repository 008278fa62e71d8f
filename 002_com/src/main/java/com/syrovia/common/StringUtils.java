/*
 * Static string helpers: null-safe equality and ordering, bounded substrings, decoding
 * zero-terminated byte strings, MAC address formatting, splitting on '|', ';' or ',', and
 * key=value parsing. An instance is a mutable holder whose value field serves as an out-parameter
 * for splitKeyValue and compares equal to strings, with null and empty treated alike. The four
 * comparator classes delegate to compareNullSafe and compareNullSafeIgnoreCase, swapping the
 * arguments for descending order.
 */
package com.syrovia.common;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * 字符串操作
 */
@SuppressLint("DefaultLocale")
public final class StringUtils {
	/**
	 * Holder slot written by splitKeyValue; equals and hashCode treat null and "" as the same.
	 */
	public String value = null;

	static {
		Logger.getLogger("DzCommon");
		new AscStringComparator();
		new DescStringComparator();
		new AscIgnoreCaseComparator();
		new DescIgnoreCaseComparator();
	}

	public static boolean isSame(String str1, String str2) {
		// Null equals only null; otherwise String.equals applies, so case matters.
		return (str1 == null) ? (str2 == null) : str1.equals(str2);
	}

	public static boolean isSameIgnoreCase(String str1, String str2) {
		return (str1 == null) ? (str2 == null) : str1.equalsIgnoreCase(str2);
	}

	/**
	 * 字符串比较
	 */
	public static int compareNullSafe(String str1, String str2) {
		// Null sorts before any non-null string and two nulls are equal: (null, "a") gives -1 and
		// ("b", null) gives 1.
		if (str1 == null) {
			return (str2 == null) ? 0 : -1;
		} else if (str2 == null) {
			return 1;
		} else {
			return str1.compareTo(str2);
		}
	}

	/**
	 * 无视大小写的字符串比较
	 */
	public static int compareNullSafeIgnoreCase(String str1, String str2) {
		if (str1 == null) {
			return (str2 == null) ? 0 : -1;
		} else if (str2 == null) {
			return 1;
		} else {
			// Characters are compared after case folding, so "Abc" and "abc" give 0.
			return str1.compareToIgnoreCase(str2);
		}
	}

	public static String nullToEmpty(String text) {
		return text == null ? "" : text;
	}

	/**
	 * 获取子字符串（取索引 fromIndex 到 toIndex 之间的部分）。
	 */
	public static String substringOf(String text, int fromIndex, int toIndex) {
		// Null or empty text comes back unchanged. Indices past the end are clipped: ("abcdef", 2,
		// 10) gives "cdef" and (7, 9) gives "". A negative fromIndex, or one above toIndex, still
		// makes substring throw.
		if (TextUtils.isEmpty(text)) return text;
		if (fromIndex >= text.length()) return "";
		if (toIndex >= text.length()) return text.substring(fromIndex);
		return text.substring(fromIndex, toIndex);
	}

	/**
	 * 转换成大写字符串
	 */
	public static String toUpperCase(String text) {
		if (TextUtils.isEmpty(text)) return text;
		// Uses the device's default locale, so the result for some letters can differ between
		// locales.
		return text.toUpperCase(Locale.getDefault());
	}

	/**
	 * 获取字符串
	 * 
	 * @param bytes 需要转换的字符串字节数组。
	 * @param start 开始转换的起始索引。
	 * @param end 最大可转换到的结束索引。
	 * @return 返回转换得到的字符串。
	 */
	public static String bytesToString(byte[] bytes, int start, int end) {
		// A fresh IntValue is used, so the next-read position is discarded, and decoding uses the
		// default charset.
		return readCString(bytes, new IntValue(start), end, null);
	}

	/**
	 * 读取以 0 结尾的字符串，起始位置由 r 指定，最多读取到 end。
	 * 
	 * @param bytes 包含字符串的字符数组。
	 * @param r 字符串在 bytes 中的起始位置，返回时为下一个读取位置。
	 * @param end 最大可读取到的结束索引。
	 * @param charsetName 字符集名称，为空时使用默认字符集。
	 * @return 返回具体的字符串。
	 */
	public static String readCString(byte[] bytes, IntValue r, int end, String charsetName) {
		// Rejects null bytes, a start outside 0..end and an end beyond the array, returning null
		// without touching r.
		if (bytes == null || r.value < 0 || r.value > end || end > bytes.length) return null;
		String text = null;
		try {
			int t0 = r.value, t1 = end;
			// If no terminator is found, r advances to end and the whole range is decoded.
			r.value = end;
			for (int i = t0; i < t1; i++) {
				// Stops at the first zero byte: for {'a','b',0,'c'} read from 0 to 4 the result is
				// "ab" and r becomes 3, so a second call yields "c" with r at 4.
				if (bytes[i] == 0) {
					t1 = i;
					r.value = i + 1;
					break;
				}
			}
			if (TextUtils.isEmpty(charsetName)) {
				charsetName = AppUtils.getDefaultCharsetName();
			}
			// r has already moved, so if decoding throws, for example on an unknown charset name,
			// null is returned with r still advanced.
			text = new String(bytes, t0, t1 - t0, charsetName);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		return text;
	}

	/**
	 * 是否合法的MAC地址。
	 * 
	 * @param address 需要判断的具体MAC地址
	 * @return 返回 address 是否合法的MAC地址。
	 */
	public static boolean isValidMac(String address) {
		// Only null, empty and the all-zero address are rejected; the text's format is not
		// otherwise checked.
		return !TextUtils.isEmpty(address) && !address.equalsIgnoreCase("00:00:00:00:00:00");
	}

	private static String formatMac(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5) {
		// Masking maps a signed byte such as -1 to 255, so it prints as FF rather than a
		// sign-extended value.
		int i0 = b0 & 0xFF;
		int i1 = b1 & 0xFF;
		int i2 = b2 & 0xFF;
		int i3 = b3 & 0xFF;
		int i4 = b4 & 0xFF;
		int i5 = b5 & 0xFF;
		return String.format("%02X:%02X:%02X:%02X:%02X:%02X", i0, i1, i2, i3, i4, i5);
	}

	/**
	 * 从字节数组获取MAC地址。
	 * 
	 * @param bytes 需要获取MAC地址的字节数组。
	 * @return 返回 bytes 中前 6 字节表示的MAC地址。 如果 bytes 无效时，或字节数组中不足6字节，则返回null。
	 */
	public static String macFromBytes(byte[] bytes) {
		if (bytes == null || bytes.length < 6) return null;
		return formatMac(bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5]);
	}

	/**
	 * 从字节数组获取MAC地址。
	 * 
	 * @param bytes 需要获取MAC地址的字节数组。
	 * @param offset 开始转换的起始索引。
	 * @return 返回 bytes 中指定偏移的 6 字节表示的MAC地址。 如果 bytes 无效时，或字节数组中指定偏移开始不足6字节，则返回null。
	 */
	public static String macFromBytesAt(byte[] bytes, int offset) {
		// Needs six bytes starting at offset: with a 10-byte array, offset 4 reads bytes 4 to 9
		// while offset 5 returns null.
		if (bytes == null || offset < 0 || offset + 6 > bytes.length) return null;
		return formatMac(bytes[offset + 0], bytes[offset + 1], bytes[offset + 2],
				bytes[offset + 3], bytes[offset + 4], bytes[offset + 5]);
	}

	/**
	 * 搜寻字符串中指定字符串中的任何一个字符第一次出现的位置。
	 * 
	 * @param text 完成搜寻的字符串。
	 * @param anyOf 搜寻的字符串。
	 * @return text 中指定字符串任何一个字符第一次出现的位置。
	 */
	public static int indexOfAny(String text, String anyOf) {
		int index = -1;
		if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(anyOf)) {
			int len = anyOf.length();
			for (int i = 0; i < len; i++) {
				// Each candidate character is searched from the start and the smallest hit is
				// kept: ("a,b;c", ";,") gives 1. No hit, or empty input, gives -1.
				int k = text.indexOf(anyOf.charAt(i), 0);
				if (k >= 0 && (index < 0 || index > k)) {
					index = k;
				}
			}
		}
		return index;
	}

	/**
	 * 用分隔符无序列表拆分原始的字符串。
	 * 
	 * @param origin 完成拆分的字符串。
	 * @return 返回拆分后的字符串数组。
	 */
	public static String[] splitAny(String origin) {
		// Inside the regex character class built below, the backslash only escapes the pipe, so
		// splitting happens on '|', ';' or ','.
		String separators = "\\|;,";
		if (origin == null) return null;
		if (TextUtils.isEmpty(separators)) return new String[] { origin.toString() };
		String regex = "";
		for (int i = 0; i < separators.length(); i++) {
			regex += "|" + separators.charAt(i);
		}
		// The joining pipes land inside the brackets and only repeat '|', so "a;b,c|d" splits into
		// a, b, c and d.
		regex = "[" + regex.substring(1) + "]";
		// String.split drops trailing empty pieces but keeps inner ones, so "a,,b," gives a, ""
		// and b.
		return origin.split(regex);
	}

	/**
	 * 拆分指定的字符串，且保证lst里的值唯一性。
	 * 
	 * @param source 完成拆分的字符串。
	 * @return 返回唯一的字符串。
	 */
	public static ArrayList<String> splitUnique(String source) {
		ArrayList<String> lst = new ArrayList<String>();
		if (source == null) return lst;
		String[] strs = splitAny(source);
		if (strs == null || strs.length <= 0) return lst;
		HashMap<String, String> map = new HashMap<String, String>();
		for (String item : strs) {
			// Items are trimmed and blanks skipped. The upper-cased key makes duplicates
			// case-insensitive while the first spelling and the order are kept: "a, B;b|A" gives
			// [a, B].
			String str = item.trim();
			if (TextUtils.isEmpty(str)) continue;
			String itemKey = TextUtils.isEmpty(str) ? "" : toUpperCase(str);
			if (!map.containsKey(itemKey)) {
				map.put(itemKey, str);
				lst.add(str);
			}
		}
		return lst;
	}

	/**
	 * 获取含有指定长度的零字符串。
	 */
	public static String zeroPad(char c, int repeat) {
		// A non-positive repeat gives ""; repeat 3 gives "000".
		if (repeat <= 0) return "";
		StringBuilder sb = new StringBuilder(repeat);
		for (int i = 0; i < repeat; i++) {
			sb.append('0');
		}
		return sb.toString();
	}

	/**
	 * 拆分键和值。
	 */
	public static boolean splitKeyValue(String text, StringUtils key, StringUtils value) {
		// Null text returns false and leaves both holders unchanged.
		if (text == null) {
			return false;
		} else {
			// Splits at the first '=' only: "k = a=b" gives key "k" and value "a=b". Without '=',
			// the trimmed text becomes the key and value becomes null.
			int pos = text.indexOf('=');
			if (pos < 0) {
				key.value = text.trim();
				value.value = null;
			} else {
				key.value = text.substring(0, pos).trim();
				value.value = text.substring(pos + 1).trim();
			}
			return true;
		}
	}

	@Override
	public final String toString() {
		return nullToEmpty(value);
	}

	@Override
	public final int hashCode() {
		// null and "" both hash to 0, matching equals, which treats them as equal.
		return value == null ? 0 : value.hashCode();
	}

	@Override
	public final boolean equals(Object o) {
		if (o == null) {
			// Comparing with null is true when this value is null or empty.
			return TextUtils.isEmpty(value);
		} else if (o instanceof StringUtils) {
			StringUtils s = (StringUtils) o;
			if (s == null) {
				return TextUtils.isEmpty(value);
			} else if (TextUtils.isEmpty(value)) {
				return TextUtils.isEmpty(s.value);
			} else if (TextUtils.isEmpty(s.value)) {
				return false;
			} else {
				return value.equals(s.value);
			}
		} else if (o instanceof String) {
			String text = (String) o;
			// Empty or null text matches an empty or null value; otherwise an exact,
			// case-sensitive match is needed.
			if (TextUtils.isEmpty(text)) {
				return TextUtils.isEmpty(value);
			} else if (TextUtils.isEmpty(value)) {
				return false;
			} else {
				return value.equals(text);
			}
		} else {
			return super.equals(o);
		}
	}
}
