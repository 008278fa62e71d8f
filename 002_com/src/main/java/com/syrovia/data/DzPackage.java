/*
 * Builds and parses frames of a byte protocol: a start marker, a type byte, a length in one or two
 * bytes, the payload, then a checksum byte. Type 0 is special and stands for raw bytes that are
 * sent as they are, with no framing. `toBytes` encodes a package and `parse` decodes one from the
 * front of a buffer. `parse` returns null until the buffer holds a whole frame, so callers can
 * keep reading and try again. `Reader` walks the payload in order. The marker fields and `skipCrc`
 * are static, so changing them affects every package.
 */
package com.syrovia.data;

import com.syrovia.common.IntValue;
import com.syrovia.common.IntHolder;
import com.syrovia.common.Settings;

import java.io.InvalidObjectException;
import java.util.Arrays;

/**
 * 点阵自定义协议的Package对象（自动处理起始字节、校验码等）
 */
public final class DzPackage {
    /**
     * When set, `toBytes` writes 0x88 where the checksum belongs. `parse` skips the checksum test
     * for any frame whose final byte is 0x88.
     */
    public static boolean skipCrc = false;

    /**
     * These markers are shared by all packages. `toBytes` writes `writeStartByte`, and `parse`
     * insists on `readStartByte` at index 0.
     */
    public static byte writeStartByte = 0x1F;

    public static byte readStartByte = 0x1F;

    public static void useDefaultMarkers() {
        writeStartByte = 0x1F;
        readStartByte = 0x1F;
    }

    /**
     * The alternate markers differ by direction: frames this side encodes begin with 0xAA, while
     * `parse` accepts only frames that begin with 0xBB.
     */
    public static void useAltMarkers() {
        writeStartByte = (byte) 0xAA;
        readStartByte = (byte) 0xBB;
    }

    /**
     * Only the write marker is compared.
     */
    public static boolean isDefaultMarker() {
        return 0x1F == writeStartByte;
    }

    public final byte type;
    public final byte[] data;

    /**
     * A shared zero-length array, so packages that carry only a type have empty data instead of
     * null.
     */
    private static byte[] emptyData = {};

    /**
     * 构造一个无数据包对象
     *
     * @param type 数据包类型
     */
    public DzPackage(byte type) {
        this.type = type;
        this.data = emptyData;
    }

    /**
     * 构造一个带数据的数据包对象
     *
     * @param type 数据包类型
     */
    public DzPackage(byte type, byte[] data) {
        this.type = type;
        // Null data becomes the empty payload, so `length` and `toBytes` never meet null.
        this.data = data != null ? data : emptyData;
    }

    /**
     * 类型固定为0x21；data1总是从0开始复制到len1，data2从start2复制到len2
     */
    public DzPackage(byte type, byte[] data1, int start1, int len1, byte[] data2, int start2, int len2) {
        this.type = 0x21;
        // The array size is `len1 + len2 - start2`; for example, `len1` 3, `start2` 2 and `len2` 5
        // give 6 bytes.
        this.data = new byte[len1 + (len2 - start2)];
        Settings.copyBytes(this.data, 0, data1, 0, len1);
        Settings.copyBytes(this.data, len1, data2, start2, len2);
    }

    /**
     * 构造一个带一个字节数据的数据包对象
     *
     * @param type 数据包类型
     */
    public DzPackage(byte type, byte data) {
        this.type = type;
        this.data = new byte[1];
        this.data[0] = data;
    }

    /**
     * 构造一个带三个字节数据的数据包对象
     *
     * @param type 数据包类型
     */
    public DzPackage(byte type, byte data0, byte data1, byte data2) {
        this.type = type;
        this.data = new byte[3];
        this.data[0] = data0;
        this.data[1] = data1;
        this.data[2] = data2;
    }

    /**
     * Unsigned values below 0xC0 take one byte. Larger ones take two bytes, with the top two bits
     * of the first byte set; for example, 200 becomes 0xC0 0xC8. Signed values always take two
     * bytes, high byte first, so -2 becomes 0xFF 0xFE.
     */
    public DzPackage(byte type, short data, boolean unsigned) {
        this.type = type;
        if (unsigned) {
            if (data >= 0xC0) {
                this.data = new byte[2];
                this.data[0] = (byte) (0xC0 | ((data & 0xFFFF) >>> 8));
                this.data[1] = (byte) data;
            } else {
                this.data = new byte[1];
                this.data[0] = (byte) data;
            }
        } else {
            this.data = new byte[2];
            this.data[0] = (byte) (((data & 0xFFFF) >>> 8));
            this.data[1] = (byte) data;
        }
    }

    /**
     * 解析数据包
     *
     * @param buffer       数据包数据
     * @param start        起始位（未使用，总是从0开始解析）
     * @param length       有效数据的字节数，一般为buffer的长度
     * @return 解析得到的数据包；数据不完整时返回null
     * @throws InvalidObjectException 数据包格式错误
     */
    public static DzPackage parse(byte[] buffer, int start, int length) throws InvalidObjectException {
        // The marker is checked before the length, so a wrong first byte throws at once instead of
        // waiting for more data.
        if (buffer[0] != readStartByte) {
            throw new InvalidObjectException("Package should start with 0x" + IntValue.toHex(readStartByte, false));
        }
        // Fewer than 4 bytes cannot hold the marker, type, one length byte and checksum.
        if (length < 4) {
            return null;
        }
        // A length byte of 0xC0 or more marks the two-byte form. That form moves the payload start
        // from index 3 to index 4.
        int dataLength = buffer[2] & 0xFF, offset = 3;
        if (dataLength >= 0xC0) {
            if (length < 5) {
                return null;
            }
            dataLength = IntValue.fromBytes(buffer[3], (byte) (buffer[2] & 0x3F));
            offset++;
        }
        // The payload must be followed by one checksum byte.
        if (length < dataLength + offset + 1) {
            return null;
        }
        // Summing from the type byte through the checksum byte gives 0 for an intact frame. For
        // example, in 1F 01 00 FE the sum 0x01+0x00+0xFE is 0xFF, and its complement is 0x00.
        if (buffer[offset + dataLength] != (byte) 0x88 && checksum(buffer, 1, offset + dataLength + 1) != 0) {
            throw new InvalidObjectException("Package CRC error!");
        }
        // Bytes after the frame are ignored.
        return dataLength <= 0 ? new DzPackage(buffer[1])
                : new DzPackage(buffer[1], Arrays.copyOfRange(buffer, offset, offset + dataLength));
    }

    /**
     * With type 0, `encodedLength` and `toBytes` pass the data through without marker, length or
     * checksum.
     */
    public static DzPackage wrap(byte... data) {
        return new DzPackage((byte) 0x00, data);
    }

    /**
     * The buffer is reused as the data when `length` covers all of it. Otherwise the first
     * `length` bytes go into a new array.
     */
    public static DzPackage wrapPrefix(byte[] buffer, int length) {
        if (length == buffer.length) {
            return wrap(buffer);
        } else {
            byte[] data = new byte[length];
            Settings.copyBytes(data, 0, buffer, 0, length);
            return wrap(data);
        }
    }

    public final Reader reader() {
        return new Reader();
    }

    public final int length() {
        return data.length;
    }

    public final int encodedLength() {
        // The framed size adds the marker, type, checksum and one or two length bytes; for
        // example, 10 data bytes give 14 and 200 give 205.
        return type == 0 ? data.length : data.length >= 0xC0 ? data.length + 5 : data.length + 4;
    }

    public final byte[] toBytes() {
        if (type == 0) {
            // The data array itself is returned, so changing the result changes the package.
            return data;
        }
        byte[] result = new byte[encodedLength()];
        result[0] = writeStartByte;
        result[1] = type;
        if (data.length >= 0xC0) {
            // The high bits of the length are placed under 0xC0; for example, 300 bytes encode as
            // 0xC1 0x2C.
            result[2] = (byte) (0xC0 | (data.length >>> 8));
            result[3] = (byte) data.length;
            Settings.copyBytes(result, 4, data, 0, data.length);
            if (skipCrc) {
                result[4 + data.length] = (byte) 0x88;
            } else {
                result[4 + data.length] = checksum(result, 1, 4 + data.length);
            }
        } else {
            result[2] = (byte) data.length;
            Settings.copyBytes(result, 3, data, 0, data.length);
            if (skipCrc) {
                result[3 + data.length] = (byte) 0x88;
            } else {
                result[3 + data.length] = checksum(result, 1, 3 + data.length);
            }
        }
        return result;
    }

    @Override
    public final String toString() {
        return Settings.toHex(toBytes(), Settings.HexSeparator.WithOx);
    }

    /**
     * Adds the unsigned bytes in [start, end) and returns the low byte of the complement. Callers
     * start at 1, so the start marker is never counted.
     */
    private static byte checksum(byte[] buffer, int start, int end) {
        int check = 0x00;
        for (; start < end; start++) {
            check += buffer[start] & 0xFF;
        }
        return (byte) ~check;
    }

    /**
     * Uses the same one- or two-byte length form as `toBytes`. It returns the index just past the
     * written length, so writing can continue there.
     */
    public static int writeLength(byte[] buffer, int start, short length) {
        if (length >= 0xC0) {
            buffer[start++] = (byte) (0xC0 | (length >>> 8));
            buffer[start++] = (byte) length;
        } else {
            buffer[start++] = (byte) length;
        }
        return start;
    }

    public static int writeLengthInt(byte[] buffer, int start, int length) {
        // The cast to short keeps only the low 16 bits of `length`.
        return writeLength(buffer, start, (short) length);
    }

    /**
     * Each reader starts at the payload's first byte and keeps its own position. Reads past the
     * end return 0, empty or null instead of throwing.
     */
    public final class Reader {
        private DzPackage owner = DzPackage.this;
        private int position = 0;

        public Reader() {
        }

        public final int remaining() {
            return owner.length() - position;
        }

        public final byte readByte() {
            return position < owner.length() ? owner.data[position++] : 0;
        }

        public final short readShort() {
            short result = 0;
            if (position + 2 <= owner.length()) {
                result = (short) IntValue.fromBytes(owner.data[position + 1], owner.data[position]);
                position += 2;
            } else if (position < owner.length()) {
                // With one byte left, that byte is returned as an unsigned value.
                result = (short) (owner.data[position++] & 0xFF);
            }
            return result;
        }

        public final short readVarShort() {
            short result = 0;
            if (position < owner.length()) {
                // Reads the same form used for lengths. A lead byte of 0xC0 or more with nothing
                // after it is returned as it stands, and only one byte is consumed.
                if ((result = (short) (owner.data[position] & 0xFF)) >= 0xC0 && position + 2 <= owner.length()) {
                    result = (short) IntValue.fromBytes(owner.data[position + 1], (byte) (result & ~0xC0));
                    position += 2;
                } else {
                    position += 1;
                }
            }
            return result;
        }

        public final int readInt() {
            int result = 0;
            // Reads high byte first, so 00 00 01 02 reads as 258. With fewer than four bytes left
            // it returns 0 and leaves the position alone.
            if (position + 4 <= owner.length()) {
                result |= (owner.data[position + 3] & 0xFF) << 0;
                result |= (owner.data[position + 2] & 0xFF) << 8;
                result |= (owner.data[position + 1] & 0xFF) << 16;
                result |= (owner.data[position + 0] & 0xFF) << 24;
                position += 4;
            }
            return result;
        }

        public final String readString() {
            return readStringWithDefault(null);
        }

        public final String readStringWithDefault(String defaultValue) {
            // The result is also "" when `readCString` gives null.
            if (remaining() <= 0) {
                return "";
            }
            IntValue intValue = new IntValue(position);
            String value = IntHolder.readCString(owner.data, intValue, owner.length(), defaultValue);
            // `readCString` advances the `IntValue`, and copying it back moves this reader past
            // the string.
            position = intValue.value;
            return value != null ? value : "";
        }

        public final byte[] readMacAddress(int defaultValue) {
            // With fewer than six bytes left it returns null and the position stays put.
            if (6 > remaining()) {
                return null;
            }
            byte[] result = new byte[6];
            for (int i = 0; i < 6; i++) {
                result[i] = owner.data[position + i];
            }
            position += 6;
            return result;
        }

        public final int[] readUnsignedBytes() {
            // Takes every remaining byte as 0..255 and moves to the end, so later reads yield
            // zeros.
            int length = remaining();
            if (length > remaining()) {
                return null;
            }
            int[] result = new int[length];
            for (int i = 0; i < length; i++) {
                result[i] = owner.data[position + i] & 0xFF;
            }
            position += length;
            return result;
        }
    }
}
