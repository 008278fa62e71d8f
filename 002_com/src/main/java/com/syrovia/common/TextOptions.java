/*
 * Bundles a text, its write options and a ByteSink into an immutable value. It also offers static
 * helpers for hex formatting, byte copying, flag tests, enum parsing and Message copying. Every
 * constructor funnels into the six-argument one, and the copying constructors take an existing
 * options object and replace one or two fields.
 */
package com.syrovia.common;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.syrovia.c.ByteSink;

public class TextOptions {
	public final String text;
	public final boolean allowNull;
	public final boolean trimmed;
	public final boolean padded;
	public final boolean compact;
	public final ByteSink sink;

	/**
	 * Chooses how toHexStringWithSeparator joins bytes: nothing, one space, or a "0x" prefix with
	 * ", 0x" between bytes.
	 */
	public static enum Separator {
		None,
		Space,
		WithOx,
	}

	public static String toHexString(byte[] bytes) {
		return bytes == null ? null : toHexStringWithSeparator(bytes, 0, bytes.length, Separator.WithOx);
	}

	public static String toHexString(byte[] bytes, Separator separator) {
		return bytes == null ? null : toHexStringWithSeparator(bytes, 0, bytes.length, separator);
	}

	public static String toHexStringRange(byte[] bytes, int offset, int end) {
		return bytes == null ? null : toHexStringWithSeparator(bytes, offset, end, Separator.WithOx);
	}

	/**
	 * end is exclusive, and a negative end means the array length; an offset at or past end gives
	 * "". With digits h0 and h1 from IntValue.toHexString, two bytes give h0h1 for None, h0 space
	 * h1 for Space, and 0xh0, 0xh1 for WithOx.
	 */
	public static String toHexStringWithSeparator(byte[] bytes, int offset, int end, Separator separator) {
		if (bytes == null) return null;
		if (end < 0) {
			end = bytes.length;
		}
		if (offset >= end) return "";
		String s = separator == Separator.WithOx ? "0x" : "";
		while (true) {
			s += IntValue.toHexString(bytes[offset], false);
			// The loop returns right after the last byte, so a separator is only ever added
			// between bytes.
			if (++offset >= end) return s;
			switch (separator) {
			case None:
				break;
			case Space:
				s += " ";
				break;
			default:
				s += ", 0x";
				break;
			}
		}
	}

	public static void copyBytes(byte[] dst, int offset, byte[] src) {
		if (src != null && src.length > 0) {
			// Null or empty src copies nothing; dst needs room for src.length bytes from offset.
			copyRange(dst, offset, src, 0, src.length);
		}
	}

	/**
	 * Copies src[begin, end) into dst starting at offset. When source and target are the same
	 * array, the direction is chosen so overlapping bytes are read before they are overwritten.
	 */
	public static void copyRange(byte[] dst, int offset, byte[] src, int begin, int end) {
		if (dst == src) {
			if (offset == begin) return;
			if (offset > begin) {
				// 同一数组且目标在后，从尾部向前复制以免覆盖
				for (int i = end - begin - 1, j = end - 1; j >= begin; j--, i--) {
					dst[offset + i] = src[j];
				}
				return;
			}
		}

		// Forward copying also handles a same-array target before the source, since each write
		// lands behind the next read.
		for (int i = begin; i < end; i++, offset++) {
			dst[offset] = src[i];
		}
	}

	/**
	 * 初始化一个 TextOptions 实例。
	 */
	public TextOptions(ByteSink sink, String text) {
		this(sink, text, false, false, false, false);
	}

	/**
	 * 初始化一个 TextOptions 实例，allowNull 不被使用。
	 */
	public TextOptions(ByteSink sink, String text, boolean allowNull, boolean padded, boolean compact) {
		// trimmed is also set to false here.
		this(sink, text, false, false, padded, compact);
	}

	public TextOptions(ByteSink sink, String text, boolean allowNull, boolean trimmed, boolean padded, boolean compact) {
		this.sink = sink;
		this.text = text;
		this.allowNull = allowNull;
		this.trimmed = trimmed;
		this.padded = padded;
		this.compact = compact;
	}

	public TextOptions(TextOptions options, ByteSink sink) {
		// Same options, but bound to another sink.
		this(sink, options.text, options.allowNull, options.trimmed, options.padded, options.compact);
	}

	public TextOptions(TextOptions options, boolean trimmed) {
		this(options.sink, options.text, options.allowNull, trimmed, options.padded, options.compact);
	}

	public TextOptions(TextOptions options, String text, boolean trimmed) {
		this(options.sink, text, options.allowNull, trimmed, options.padded, options.compact);
	}

	/**
	 * Takes the new text and allowNull, resets trimmed to false, and keeps sink, padded and
	 * compact.
	 */
	public TextOptions(TextOptions options, String text, boolean allowNull, boolean reserved) {
		this(options.sink, text, allowNull, false, options.padded, options.compact);
	}

	/**
	 * 判断 value 中是否设置了 flag 中的任意位。
	 *
	 * @param value 判断的数值。
	 * @param flag 标志位掩码。
	 * @return 如果 value 与 flag 有共同的位为1则返回true,否则返回false。
	 */
	public static boolean hasFlag(int value, int flag) {
		// For example, hasFlag(6, 4) is true and hasFlag(6, 1) is false.
		return (value & flag) != 0;
	}

	/**
	 * 获取 text 在枚举中对应的值。
	 * 
	 * @param enums 指定的枚举值数组。
	 * @param text 枚举值、枚举名称或数值。
	 * @param def 如果text在枚举中找不到对应的值,则使用默认值def。
	 * @return 返回 text 对应的枚举值。
	 */
	public static <T extends Enum<T>> T parseEnum(T[] enums, Object text, T def) {
		if (text == null || enums == null || enums.length <= 0) return def;
		// An Enum argument is returned as is, without being matched against enums.
		if (text instanceof Enum<?>) {
			try {
				return (T) text;
			} catch (Throwable ex) {
			}
		}
		String s = text.toString().trim();
		if (TextUtils.isEmpty(s)) return def;
		// isDigitsOnly rejects signs, so "-1" is looked up as a name and yields def unless a
		// constant has that name.
		if (!TextUtils.isDigitsOnly(s)) {
			for (T i : enums) {
				// Names match case-insensitively: with Separator values, "space" gives Space.
				if (i.name().compareToIgnoreCase(s) == 0) return i;
			}
		} else {
			try {
				// A number too large for int makes parseInt throw, which is caught, and def is
				// returned.
				int c = Integer.parseInt(s);
				// The first constant decides the mode: IntEnum types match by code(), others by
				// ordinal, so with Separator "2" gives WithOx and "7" falls back to def.
				if (enums[0] instanceof IntEnum) {
					for (T i : enums) {
						IntEnum e = (IntEnum) i;
						if (c == e.code()) return i;
					}
				} else {
					if (c < 0 || c >= enums.length) return def;
					return enums[c];
				}
			} catch (Exception ex) {
			}
		}
		return def;
	}

	/**
	 * 创建原MSG的副本。
	 * 
	 * @param msg 对应的Message对象。
	 * @return 返回新的 Message 对象。
	 * 
	 */
	public static Message copyMessage(Message msg) {
		if (null == msg) return null;
		// The data is detached before obtain so no bundle is duplicated; then the same Bundle is
		// restored on msg and attached to the copy, so both messages share it.
		Bundle bundle = msg.peekData();
		msg.setData(null);
		Message temp = Message.obtain(msg);
		msg.setData(bundle);
		if (temp == null) return null;
		temp.setData(bundle);
		return temp;
	}
}
