/*
 * Builds and parses framed byte packets for printer data transfer and reads typed fields out of a
 * packet's payload. For a non-zero type, toBytes writes start byte, type, a one- or two-byte
 * length, the payload and a checksum byte, while a type-0 packet is emitted as its bare payload.
 * parse reverses that framing for a buffer that starts at index 0 and returns null while the
 * buffer is still incomplete. The static startByte, expectedStartByte and skipCrc settings are
 * shared by every packet, so changing them affects all later toBytes and parse calls.
 * PackageReader walks one packet's data with a cursor, and once bytes run out its reads return 0,
 * "" or null rather than throwing.
 */
package com.syrovia.data;

import com.syrovia.common.IntHolder;
import com.syrovia.common.IntValue;
import com.syrovia.common.Settings;

import java.io.InvalidObjectException;
import java.util.Arrays;

/**
 * 打印机数据传输的数据包。每个数据包的基本数据格式为 <start byte> <type byte> <length bytes>
 * <data bytes...> <checksum>。
 * <p>
 * Type byte指定了数据的行为类型；类型为0的数据包不做封装，直接输出数据内容。
 * <p>
 * Length bytes：如果数据长度小于0xC0，则只有一个字节，即数据长度；否则为两个字节，
 * 第一个字节的最高两位为11，其余6位为长度的高位，第二个字节为长度的低字节。
 * <p>
 * Checksum是一个字节，其值为从type byte开始到此字节前一个字节结束，计算所有字节的和，然后取反得到的值；
 * 如果设置了跳过校验，则此字节固定为0x88。
 */
public final class DzPackage {
    /** 数据包类型。 */
    final public byte type;

    /** 数据包内容。 */
    final public byte[] data;

    /** 生成数据包时使用的开始字节，默认为 0x1F。 */
    static public byte startByte = 0x1F;

    /** 解析数据包时要求的开始字节，默认为 0x1F。 */
    static public byte expectedStartByte = 0x1F;

    /** 生成数据包时，是否跳过CRC校验，跳过时校验字节固定为0x88 */
    static public boolean skipCrc = false;

    /** 空数据列表 */
    static private byte[] emptyBytes = new byte[0];

    /** 将生成和解析数据包时使用的开始字节重置为默认的 0x1F。 */
    static public void resetStartBytes() {
        startByte = 0x1F;
        expectedStartByte = 0x1F;
    }

    /** 使用另外一组开始字节：生成数据包时为 0xAA，解析数据包时为 0xBB。 */
    static public void useAltStartBytes() {
        // In this mode the generated and expected start bytes differ, so a packet built by toBytes
        // fails parse's start-byte check until resetStartBytes is called.
        startByte = (byte) 0xAA;
        expectedStartByte = (byte) 0xBB;
    }

    /** 判断生成数据包时使用的开始字节是否为默认的 0x1F。 */
    static public boolean isDefaultStartByte() {
        return startByte == 0x1F;
    }

    /**
     * 从一个指定字节数组中解析得到一个数据包，数据包总是从数组的第一个字节开始。
     *
     * @param bytes
     *            数据包的字节数组。
     * @param start
     *            未使用。
     * @param end
     *            数组中可用数据的长度。
     * @return 如果只读取了半截数据包，则返回null，如果数据包解析正常，则返回解析得到的数据包对象。
     * @exception InvalidObjectException 如果数据包的起始标志不正确，或者数据包的校验和出错，则抛出异常。
     */
    static public DzPackage parse(byte[] bytes, int start, int end) throws InvalidObjectException {
        // bytes[0] is checked before any length test, so the array must not be empty, and a wrong
        // start byte throws even for a short buffer.
        if (bytes[0] != expectedStartByte) {
            // 首字节不正确
            String strErr = new StringBuilder().append("Package should start with 0x").append(IntValue.toHex(expectedStartByte, false)).toString();
            throw new InvalidObjectException(strErr);
        }

        int dataLen;
        int index;
        int len = end;
        // Four bytes is the smallest complete frame (start, type, length, checksum); anything
        // shorter returns null so the caller can wait for more bytes.
        if (len < 4)
            return null;

        // A length byte below 0xC0 is the short form. For example, 1F 10 02 AA BB 8A has dataLen
        // 2, needs 6 bytes, and its checksum sits at index 5.
        if (((int) bytes[2] & 0xFF) < 0xC0) {
            // 正常数据包
            dataLen = (int) bytes[2] & 0xFF;
            if (len < dataLen + 4)
                return null;

            index = dataLen + 3;
            // 判断是否跳过CRC效验
            if (bytes[index] != (byte) 0x88) {
                // The sum runs from type through the checksum byte itself. For type 10 and data AA
                // BB the sum is 0x175 and the checksum is 0x8A, so the total is 0x1FF, and the
                // inverted low byte is 0.
                if (checksum(bytes, 1, dataLen + 4) != 0) {
                    throw new InvalidObjectException("Package CRC error!");
                }
            }

            // The payload is copied out of bytes, so the packet does not depend on the receive
            // buffer later; a zero length gets the shared empty array.
            return dataLen <= 0 ? new DzPackage(bytes[1]) : new DzPackage(bytes[1], Arrays.copyOfRange(bytes, 3, index));
        } else {
            // 长包的起始标志为11000000
            if (len < 5)
                return null;
            // The long-form length is built through IntValue.fromBytes from bytes[3] and bytes[2]
            // with its two marker bits cleared.
            dataLen = IntValue.fromBytes(bytes[3], (byte) (bytes[2] & ~0xC0));
            // A long frame needs one more header byte than a short one, so it needs dataLen + 5
            // bytes, and the payload starts at index 4.
            if (len < dataLen + 5)
                return null;

            index = dataLen + 4;
            // 判断是否跳过CRC效验
            if (bytes[index] != (byte) 0x88) {
                if (checksum(bytes, 1, dataLen + 5) != 0) {
                    throw new InvalidObjectException("Package CRC error!");
                }
            }

            return dataLen <= 0 ? new DzPackage(bytes[1]) : new DzPackage(bytes[1], Arrays.copyOfRange(bytes, 4, index));
        }
    }

    /**
     * 根据指定的数据内容构造一个类型为0的数据包对象。
     *
     * @param data
     *            数据包的内容。
     * @return 返回和指定数据内容匹配的数据包对象。
     */
    public static DzPackage of(byte... data) {
        // The given array is stored without copying, and toBytes returns that same array for type
        // 0, so later changes to it show up in the packet.
        return new DzPackage((byte) 0, data);
    }

    /**
     * 根据指定的数据范围构造一个类型为0的数据包对象。
     *
     * @param bytes
     *            数据包的内容。
     * @param count
     *            构造数据包的长度。
     * @return 返回指定的数据对应的数据包。
     */
    public static DzPackage ofRange(byte[] bytes, int count) {
        // When count covers the whole array, it is wrapped as-is; otherwise only the first count
        // bytes are copied into a new array.
        if (count == bytes.length)
            return DzPackage.of(bytes);

        byte[] data = new byte[count];
        Settings.copyBytes(data, 0, bytes, 0, count);

        return DzPackage.of(data);
    }

    /**
     * 构造一个只有类型值的数据包对象，数据内容为空。
     *
     * @param type
     *            数据包类型。
     */
    public DzPackage(byte type) {
        this.type = type;
        this.data = emptyBytes;
    }

    /**
     * 构造一个数据包对象。
     *
     * @param type
     *            数据包类型。
     * @param data
     *            数据包中的真实数据。
     */
    public DzPackage(byte type, byte[] data) {
        this.type = type;
        if (data == null) {
            data = emptyBytes;
        }

        this.data = data;
    }

    /**
     * 构造一个类型固定为0x21的数据包对象，其内容由两段数据拼接而成。
     *
     * @param type
     *            未使用。
     * @param bytes1
     *            第一段数据内容字节数组。
     * @param offset1
     *            未使用，第一段数据总是从索引0开始。
     * @param length1
     *            第一段数据内容长度。
     * @param bytes2
     *            第二段数据内容字节数组。
     * @param offset2
     *            第二段数据内容起始索引。
     * @param length2
     *            第二段数据内容的结束位置。
     */
    public DzPackage(byte type, byte[] bytes1, int offset1, int length1, byte[] bytes2, int offset2, int length2) {
        // The buffer holds length1 + (length2 - offset2) bytes; for example, length1 3, offset2 2
        // and length2 5 allocate 6 bytes.
        this((byte) 0x21, new byte[length1 + (length2 - offset2)]);

        Settings.copyBytes(this.data, 0, bytes1, 0, length1);
        Settings.copyBytes(this.data, length1, bytes2, offset2, length2);
    }

    /**
     * 构造一个数据包对象。
     *
     * @param type
     *            数据包类型。
     * @param data
     *            数据包的唯一字节。
     */
    public DzPackage(byte type, byte data) {
        this.type = type;
        this.data = new byte[1];
        this.data[0] = (byte) data;
    }

    /**
     * 构造一个数据包对象。
     *
     * @param type
     *            数据包类型。
     * @param data1
     *            数据包的第一个字节。
     * @param data2
     *            数据包的第二个字节。
     * @param data3
     *            数据包的第三个字节。
     */
    public DzPackage(byte type, byte data1, byte data2, byte data3) {
        this.type = type;
        this.data = new byte[3];
        this.data[0] = data1;
        this.data[1] = data2;
        this.data[2] = data3;
    }

    /**
     * 构造一个数据包对象。
     *
     * @param type
     *            数据包类型。
     * @param data
     *            一个short类型的整数，根据byteArrayLength的值支持变长构造。
     * @param byteArrayLength
     *            如果为true，表示可以根据data的大小来选择采用1或者2个字节来表示，
     *            如果data大于等于0xC0，则采用2个字节，第一个字节为0xC0与高字节的组合，第二个字节为实际值的低字节；如果data小于0xC0，则采用1个字节；
     *            如果为false，则总是采用2个字节表示，第一个字节为实际值的高字节，第二个字节为实际值的低字节。
     */
    public DzPackage(byte type, short data, boolean byteArrayLength) {
        this.type = type;

        if (byteArrayLength) {
            // Values from 0xC0 up use the two-byte form, e.g. 0x0123 becomes C1 23 while 0x50
            // stays 50; only 0 to 0x3FFF encode without touching the marker bits, and negative
            // values take the one-byte branch.
            if (data >= 0xC0) {
                this.data = new byte[2];
                this.data[0] = (byte) (0xC0 | (data >>> 8));
                this.data[1] = (byte) data;
            } else {
                this.data = new byte[1];
                this.data[0] = (byte) data;
            }
        } else {
            this.data = new byte[2];
            // Without the compact flag, the value is always written as two bytes, high byte first,
            // e.g. 0x0123 becomes 01 23.
            this.data[0] = (byte) (data >>> 8);
            this.data[1] = (byte) data;
        }
    }

    /**
     * 计算校验和：指定范围内所有字节之和取反。
     *
     * @param bytes
     *            数据包的字节数组。
     * @param start
     *            数据包的开始索引。
     * @param end
     *            数据包的结束索引。
     * @return 返回计算出来的校验和。
     */
    private static byte checksum(byte[] bytes, int start, int end) {
        // The sum is kept as an int over unsigned byte values; only the low 8 bits of its inverse
        // survive the cast to byte.
        int sum = 0;
        for (int i = start; i < end; i += 1) {
            sum += (int) bytes[i] & 0xFF;
        }

        return (byte) ~sum;
    }

    /**
     * 写入可变长度的字节数组长度。
     *
     * @param bytes
     *            写入长度的字节数组。
     * @param index
     *            写入长度的起始索引。
     * @param len
     *            数组的长度。
     * @return 如果写入了2个字节，则返回index+2，否则返回index+1。
     */
    public static int writeLength(byte[] bytes, int index, short len) {
        // The encoding matches the compact constructor and toBytes: the array needs room for two
        // bytes at index when len is 0xC0 or more, and the returned index is where the next field
        // goes.
        if (len >= 0xC0) {
            bytes[index++] = (byte) (0xC0 | (len >>> 8));
            bytes[index++] = (byte) len;
        } else {
            bytes[index++] = (byte) len;
        }

        return index;
    }

    /**
     * 写入可变长度的字节数组长度。
     *
     * @param bytes
     *            写入长度的字节数组。
     * @param index
     *            写入长度的起始索引。
     * @param len
     *            数组的长度。
     * @return 如果写入了2个字节，则返回index+2，否则返回index+1。
     */
    public static int writeLengthInt(byte[] bytes, int index, int len) {
        // The cast keeps only the low 16 bits, so 0x10005 is written as length 5.
        return writeLength(bytes, index, (short) len);
    }

    /**
     * 构造一个读取当前数据包内容的阅读器。
     *
     * @return 返回构造的数据包内容的阅读器。
     */
    public final PackageReader reader() {
        // Each call returns a fresh cursor at position 0 over this packet's data, so separate
        // readers do not affect each other.
        return new PackageReader();
    }

    /**
     * 获取当前数据包内容的字节长度。
     *
     * @return 返回数据包内容的字节长度。
     */
    public final int length() {
        return data.length;
    }

    /**
     * 获取当前数据包将要占用的字节大小。
     *
     * @return 返回当前数据包将要占用的字节大小。
     */
    public final int totalLength() {
        // Framing adds start, type, the length byte(s) and the checksum, so a 10-byte payload
        // needs 14 bytes and a 200-byte payload needs 205; type 0 adds nothing.
        int len = data.length;
        if (type == 0) {
            return len;
        }
        return len >= 0xC0 ? len + 5 : len + 4;
    }

    /**
     * 将当前数据包转化为一个字节数组。
     *
     * @return 返回当前数据包转化为的字节数组。
     */
    public final byte[] toBytes() {
        // 类型为0的数据包直接输出数据内容
        if (type == 0) {
            return data;
        }

        // The buffer is sized by totalLength, so the two methods must use the same 0xC0 threshold.
        byte[] bytes = new byte[totalLength()];
        bytes[0] = (byte) startByte;
        bytes[1] = (byte) type;

        int len = data.length;
        // The 0xC0 threshold and layout here match what parse expects, so a framed packet parses
        // back when the start bytes agree.
        if (len >= 0xC0) {
            bytes[2] = (byte) (0xC0 | (len >>> 8));
            bytes[3] = (byte) len;
            Settings.copyBytes(bytes, 4, data, 0, len);
            if (!skipCrc) {
                // The checksum covers index 1 up to the checksum slot: type, the length bytes and
                // the payload.
                bytes[len + 4] = checksum(bytes, 1, len + 4);
            } else {
                // 跳过CRC
                bytes[len + 4] = (byte) 0x88;
            }
        } else {
            bytes[2] = (byte) len;
            Settings.copyBytes(bytes, 3, data, 0, len);
            if (!skipCrc) {
                bytes[len + 3] = checksum(bytes, 1, len + 3);
            } else {
                // 跳过CRC
                bytes[len + 3] = (byte) 0x88;
            }
        }

        return bytes;
    }

    /**
     * 获取当前数据包内容的十六进制数字形式。
     */
    @Override
    public final String toString() {
        // This formats the framed bytes from toBytes, so for type 0 only the payload appears.
        return Settings.toHex(toBytes(), Settings.HexSeparator.WithOx);
    }

    /** 数据包阅读器。 */
    public final class PackageReader {
        /** 要读取的数据包对象。 */
        private DzPackage owner;
        /** 当前读取位置。 */
        private int position;

        /**
         * 构造一个默认的数据包阅读器对象。
         */
        public PackageReader() {
            this.owner = DzPackage.this;
            this.position = 0;
        }

        /**
         * 获取当前阅读器能够继续读取的字节长度。
         *
         * @return 返回当前阅读器能够继续读取的字节长度。
         */
        public final int remaining() {
            // Every read checks bounds before it advances, so position never passes the data
            // length and this value never goes negative.
            return owner.length() - position;
        }

        /**
         * 读取一个字节；没有剩余字节时返回0。
         */
        public final byte readByte() {
            // Past the end, this returns 0 without moving, which cannot be told apart from a data
            // byte of 0.
            if (position >= owner.length()) {
                return 0;
            }

            return owner.data[position++];
        }

        /**
         * 读取两个字节（低字节在前）作为一个短整数；如果只剩一个字节，则读取该字节。
         */
        public final short readShort() {
            if (position + 2 <= owner.length()) {
                // With two bytes available, they are combined through IntValue.fromBytes and the
                // cursor moves by 2; with exactly one left, it is returned as 0 to 255 and the
                // cursor moves by 1.
                short s = (short) IntValue.fromBytes(owner.data[position + 1], owner.data[position]);
                position += 2;
                return s;
            } else if (position < owner.length()) {
                short b = (short) ((int) owner.data[position++] & 0xFF);
                return b;
            } else {
                return 0;
            }
        }

        /**
         * 读取可变长度的一个或者两个字节。
         *
         * @return 返回范围为0-16383的整数值。
         */
        public final short readCompactShort() {
            if (position < owner.length()) {
                short b = (short) ((int) owner.data[position] & 0xFF);
                // The two-byte form is used only when the first byte is 0xC0 or more and a second
                // byte exists; a lone 0xC0+ byte at the end is returned as-is (192 to 255).
                if (b >= 0xC0 && position + 2 <= owner.length()) {
                    b = (short) IntValue.fromBytes(owner.data[position + 1], (byte) (b & ~0xC0));
                    position += 2;
                } else {
                    position += 1;
                }
                return b;
            } else {
                return 0;
            }
        }

        /**
         * 读取四个字节（高字节在前）作为一个整数。
         */
        public final int readInt() {
            if (position + 4 <= owner.length()) {
                byte[] bytes = owner.data;
                // The bytes are combined high byte first, so 00 00 01 02 reads as 258; with fewer
                // than 4 left it returns 0 without moving.
                int i = ((int) bytes[position] & 0xFF) << 24 | ((int) bytes[position + 1] & 0xFF) << 16
                        | ((int) bytes[position + 2] & 0xFF) << 8 | (int) bytes[position + 3] & 0xFF;
                position += 4;
                return i;
            } else {
                return 0;
            }
        }

        /**
         * 读取剩余的所有字节作为一个字符串，使用默认编码。
         */
        public final String readString() {
            return readStringAs(null);
        }

        /**
         * 读取剩余的所有字节作为一个字符串。
         *
         * @param charset
         *            字符串的编码，如果为null，则使用默认编码。
         */
        public final String readStringAs(String charset) {
            if (remaining() <= 0)
                return "";

            // endPos passes the start index in and brings back the index where
            // IntHolder.readString stopped, which then becomes the new position; a null result
            // becomes "".
            IntValue endPos = new IntValue(position);
            String value = IntHolder.readString(owner.data, endPos, owner.length(), charset);
            position = endPos.value;
            return value != null ? value : "";
        }

        /**
         * 读取一段MAC地址的字节数组。
         *
         * @param macLength
         *            未使用，总是读取6个字节。
         * @return 如果能够读取，则返回一个6个字节的数组，否则返回null。
         */
        public final byte[] readMacAddress(int macLength) {
            // With fewer than 6 bytes left this returns null without moving; otherwise it always
            // consumes exactly 6 bytes.
            if (6 > remaining())
                return null;

            byte[] data = new byte[6];
            for (int i = 0; i < 6; i++)
                data[i] = owner.data[position + i];

            position += 6;
            return data;
        }

        /**
         * 读取剩余的所有字节作为非负的整数数组。
         *
         * @return 返回读取得到的对应的非负整数数组，值范围为0-255。
         */
        public final int[] readUnsignedBytes() {
            // Every remaining byte is consumed and masked to 0 to 255, so (byte) 0xFF becomes 255;
            // an exhausted reader gives an empty array.
            int len = remaining();
            if (len > remaining())
                return null;

            int[] data = new int[len];
            for (int i = 0; i < len; i++)
                data[i] = (int) owner.data[position + i] & 0xFF;

            position += len;
            return data;
        }
    }
}
