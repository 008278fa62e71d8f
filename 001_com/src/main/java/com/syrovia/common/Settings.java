/*
 * Holds an immutable settings descriptor (owner, name and four flags) plus static helpers:
 * hexadecimal formatting of byte ranges, copying an Android Message, overlap-aware byte copying
 * and lenient enum parsing. The descriptor constructors all funnel into the six-argument one; each
 * copies the fields of another descriptor except the ones it overrides.
 */
package com.syrovia.common;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.syrovia.data.SettingsOwner;

public class Settings {
    public static enum HexSeparator {
        None,       //无分隔符
        Space,      //空格
        WithOx,     //带0x
    }
    public final SettingsOwner owner;
    public final String name;
    public final boolean autoInit;
    public final boolean readOnly;
    public final boolean cached;
    public final boolean verified;

    public Settings(Settings from, SettingsOwner owner) {
        this(owner, from.name, from.autoInit, from.readOnly, from.cached, from.verified);
    }

    public Settings(Settings from, boolean readOnly) {
        this(from.owner, from.name, from.autoInit, readOnly, from.cached, from.verified);
    }

    public Settings(Settings from, String name, boolean readOnly) {
        this(from.owner, name, from.autoInit, readOnly, from.cached, from.verified);
    }

    public Settings(Settings from, String name, boolean autoInit, boolean readOnly) {
        this(from.owner, name, autoInit, readOnly, from.cached, from.verified);
    }

    public Settings(SettingsOwner owner, String name) {
        this(owner, name, false, false, false, false);
    }

    /**
     * This form always sets readOnly to false.
     */
    public Settings(SettingsOwner owner, String name, boolean autoInit, boolean cached, boolean verified) {
        this(owner, name, autoInit, false, cached, verified);
    }

    public Settings(SettingsOwner mOwner, String mName, boolean autoInit, boolean mReadOnly, boolean mCached, boolean mVerified) {
        this.owner = mOwner;
        this.name = mName;
        this.autoInit = autoInit;
        this.readOnly = mReadOnly;
        this.cached = mCached;
        this.verified = mVerified;
    }

    /**
     * True when any bit of expectedFlag is set, so hasFlag(0b0100, 0b0110) is true even though bit
     * 1 is clear.
     */
    public static boolean hasFlag(int flags, int expectedFlag) {
        return ((flags & expectedFlag) != 0) ? true : false;
    }

    public static String toHex(final byte[] bytes) {
        if (bytes == null) return null;
        return toHex(bytes, 0, bytes.length, HexSeparator.WithOx);
    }

    public static String toHex(final byte[] bytes, HexSeparator separator) {
        if (bytes == null) return null;
        return toHex(bytes, 0, bytes.length, separator);
    }

    public static String toHex(final byte[] bytes, int startIndex, int endIndex) {
        if (bytes == null) return null;
        return toHex(bytes, startIndex, endIndex, HexSeparator.WithOx);
    }

    public static String toHex(final byte[] bytes, int startIndex, int endIndex, HexSeparator separator) {
        if (bytes == null) return null;
        // A negative endIndex means up to the end of the array; endIndex itself is exclusive.
        if (endIndex < 0) {
            endIndex = bytes.length;
        }

        if (startIndex >= endIndex) {
            return "";
        }

        String ret = new StringBuilder().append(separator == HexSeparator.WithOx ? "0x" : "").toString();
        // Each byte is appended before the end test, so a separator appears only between bytes;
        // with WithOx, two bytes give "0x", the first byte, ", 0x" and then the second byte.
        for (int i = startIndex; ; ) {
            ret = new StringBuilder().append(ret).append(IntValue.toHex(bytes[i], false)).toString();
            if (++i >= endIndex) break;
            switch (separator) {
                case None:
                    break;
                case Space:
                    ret = new StringBuilder().append(ret).append(" ").toString();
                    break;
                case WithOx:
                default:
                    ret = new StringBuilder().append(ret).append(", 0x").toString();
            }
        }

        return ret;
    }

    public static Message copyMessage(Message source) {
        if (source == null) return null;

        Bundle bundle = source.peekData();
        source.setData(null);

        // The data bundle is detached while obtaining so that obtain does not copy it. The same
        // Bundle instance is then set on both messages, so a change to one message's data shows in
        // the other.
        final Message ret = Message.obtain(source);

        source.setData(bundle);

        if (ret == null) return null;

        ret.setData(bundle);

        return ret;
    }

    public static void copyBytes(byte[] toArray, int toStart, byte[] fromArray) {
        if (fromArray != null && fromArray.length > 0) {
            copyBytes(toArray, toStart, fromArray, 0, fromArray.length);
        }
    }

    public static void copyBytes(byte[] toArray, int toStart, byte[] fromArray, int fromStart, int fromEnd) {
        if (toArray == fromArray) {
            if (toStart == fromStart) return;
            else if (toStart > fromStart) {
                // When the array is the same and the destination is ahead of the source, the copy
                // runs backwards from the end. For {1,2,3,4}, copying indices 0..2 to start 1
                // gives {1,1,2,3}, where a forward copy would give {1,1,1,1}.
                for (toStart += (fromEnd - fromStart - 1), fromEnd--; fromEnd >= fromStart; --fromEnd) {
                    toArray[toStart--] = fromArray[fromEnd];
                }
                return;
            }
        }

        for (; fromStart < fromEnd; ++fromStart) {
            toArray[toStart++] = fromArray[fromStart];
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Enum<T>> T parseEnum(T[] values, Object obj, T defaultValue) {
        if (obj == null || values == null || values.length <= 0) return defaultValue;
        // An enum argument is returned as it is, without checking that it belongs to values.
        if (obj instanceof Enum<?>) {
            try {
                return (T) obj;
            } catch (Throwable t) {
                // Ignore
            }
        }

        String s = obj.toString().trim();
        if (TextUtils.isEmpty(s)) return defaultValue;
        // Digit-only text cannot be negative; a number too large for an int, such as "9999999999",
        // makes parseInt throw, and the default is returned.
        if (TextUtils.isDigitsOnly(s)) {
            try {
                int n = Integer.parseInt(s);
                // If the constants implement Counted, the number is matched against count();
                // otherwise it is an index, so "1" picks values[1].
                if (values[0] instanceof Counted) {
                    for (T toValue : values) {
                        if (n == ((Counted) toValue).count()) return toValue;
                    }

                    return defaultValue;
                } else {
                    if (n < 0) return defaultValue;
                    if (n >= values.length) return defaultValue;
                    return values[n];
                }
            } catch (Exception e) {
                return defaultValue;
            }
        } else {
            // Other text is matched against constant names ignoring case, so "space" matches
            // Space.
            for (T toValue : values) {
                if (toValue.name().compareToIgnoreCase(s) == 0) return toValue;
            }

            return defaultValue;
        }
    }

}
