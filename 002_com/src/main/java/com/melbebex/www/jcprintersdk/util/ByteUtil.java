/*
 * Static helpers convert integers to and from byte arrays, render bytes as hexadecimal or binary
 * text, parse hexadecimal text back into bytes and pack eight pixels into one byte. The methods
 * keep no state; only the private getString, getStrList and substring chain shares the
 * SPLIT_LENGTH chunk width. Byte order differs by method: int2ByteArray and byteArray2Int put the
 * most significant byte first, while byteToShort reads the low byte first.
 */
package com.melbebex.www.jcprintersdk.util;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ByteUtil {
    /**
     * Width of the text chunks that getString cuts for base-2 parsing; a short last chunk is
     * left-padded with zeros to this width.
     */
    private final static int SPLIT_LENGTH = 8;


    public static byte[] getHexByOctal(int stringValue) {

        String str;
        // toHexString gives the unsigned hex form, so a negative value yields eight digits and
        // four bytes; for example 300 gives "12c", padded to "012c", then {0x01, 0x2C}.
        str = Integer.toHexString(stringValue);

        // A leading zero makes the length even so each byte takes exactly two digits; 0 becomes
        // "00" and a single zero byte.
        if (str.length() % 2 != 0) {
            str = "0" + str;
        }
        int l = str.length();
        byte[] ret = new byte[l / 2];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (byte) Integer.parseInt(str.substring(i * 2, 2 + i * 2), 16);
        }

        return ret;
    }

    /**
     * 字节数组转八位二进制数组
     *
     * @param bytes 字节数组
     * @return value 8位二进制数据
     */
    public static List<Integer> getString(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            // Appends the decimal text of each byte, so {1, 0, 1} gives "101"; a negative byte
            // adds a minus sign.
            result.append(b);
        }
        // Cuts eight-character chunks, the last one zero-padded on the left; "101100011" splits
        // into "10110001" and "00000001", parsed below to 177 and 1.
        List<String> list_bytes = getString(result.toString());
        List<Integer> res = new ArrayList<>();

        for (int i = 0, l = list_bytes.size(); i < l; i++) {
            // Radix 2 parsing throws NumberFormatException if a chunk holds anything but binary
            // digits and an optional leading sign.
            res.add(Integer.parseInt(list_bytes.get(i), 2));
        }
        return res;
    }

    private static List<String> getString(String result) {
        // Rounds up, so 9 characters give 2 chunks and an empty string gives none, which returns
        // an empty list.
        int num = result.length() / SPLIT_LENGTH;
        if (result.length() % SPLIT_LENGTH != 0) {
            num += 1;
        }
        return getStrList(result, num);
    }

    private static List<String> getStrList(String result, int size) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < size; i++) {
            String sub = substring(result, i * SPLIT_LENGTH, (i + 1) * SPLIT_LENGTH);
            list.add(sub);
        }
        return list;
    }

    private static String substring(String str, int f, int t) {
        // Not reached from getStrList, because the rounded-up chunk count keeps every start index
        // below the length.
        if (f > str.length())
            return null;
        if (t > str.length()) {
            StringBuilder str_sub = new StringBuilder(str.substring(f, str.length()));
            // Adds one zero for each character the tail falls short of SPLIT_LENGTH, so "1"
            // becomes "00000001".
            for (int i = 0; i < (SPLIT_LENGTH - str.substring(f, str.length()).length()); i++) {
                str_sub.insert(0, "0");
            }
            return str_sub.toString();
        } else {
            return str.substring(f, t);
        }
    }

    /**
     * 字节转无符号十进制整数
     *
     * @param b 字节
     * @return value 十进制数据
     */
    public static int byte2int(byte b) {
        //byte为 1000 0000时，最高位为1，表示为负数。直接转换为int，由于Java使用补位的方式，最高位为1表示负数，最无位或高位则补符号位1，将导致转换为2进制后扭曲
        return b & 0xFF;   //与操作，会进行符号位丢掉 ，只保留真位的二进制结构。
    }

    /**
     * 整数转四字节数组（高位在前）
     *
     * @param i 整数
     * @return bytes
     */
    public static byte[] int2ByteArray(int i) {
        byte[] result = new byte[4];
        // For example 0x01020304 gives {1, 2, 3, 4}, and -1 gives four 0xFF bytes.
        result[0] = (byte) ((i >> 24) & 0xFF);
        result[1] = (byte) ((i >> 16) & 0xFF);
        result[2] = (byte) ((i >> 8) & 0xFF);
        result[3] = (byte) (i & 0xFF);
        return result;
    }

    /**
     * 字节数组转十六进制字符串
     *
     * @param data 字节数组
     * @return value 十六进制数据
     */
    public static String toHex(byte... data) {
        StringBuilder sb = new StringBuilder();
        // A null array yields an empty string; an empty array also yields "" because the loop
        // never runs.
        if (data == null) {
            sb.append("");
            return sb.toString();
        }
        for (byte b : data) {//0xFFFFFF00 为高位补位
            // For example 0x0A becomes "ffffff0a" and then "0a", so every byte adds exactly two
            // lowercase digits.
            sb.append(Integer.toHexString(b & 0xFF | 0xFFFFFF00).substring(6));//需要补位，否则为截取高位
        }
        return sb.toString();
    }//int & 0xFF,保留最低八位的二进制数据，其他的全部截取抛弃掉

    /**
     * 字节数组转16进制格式输出
     *
     * @param data 字节数组
     * @return value
     */
    public static String toHexLog(byte[] data) {
        StringBuilder sb = new StringBuilder();
        if (data == null || data.length == 0) {
            sb.append("");
            return sb.toString();
        }

        // Uses the same two-digit padding as toHex, writing the first byte before the loop so
        // separators go only between items; {1, 171} gives "0x01, 0xab".
        sb.append("0x").append(Integer.toHexString(data[0] & 0xFF | 0xFFFFFF00).substring(6));
        for (int i = 1; i < data.length; i++) {
            sb.append(", ");
            sb.append("0x").append(Integer.toHexString(data[i] & 0xFF | 0xFFFFFF00).substring(6));
        }
        return sb.toString();
    }

    //每个字节转为8位二进制字符串，"%8s"左侧的空格占位再替换成"0"
    public static String convert2HexStr(byte[] data) {
        StringBuilder si = new StringBuilder();
        for (byte d : data) {
            // Byte 5 becomes "00000101" and byte -1 becomes "11111111", so the result has eight
            // characters per input byte.
            si.append(String.format("%8s", Integer.toBinaryString(d & 0XFF)).replace(' ', '0'));
        }
        return si.toString();
    }

    public static byte[] convertRFIDStringToBytes(@NonNull String str) {
        // Only lengths that are multiples of four and below 256 pass, so at most 252 digits or 126
        // bytes; other lengths throw NumberFormatException, as does a non-hex pair. An empty
        // string gives an empty array.
        if (str.length() % 4 != 0) {
            throw new NumberFormatException();
        }
        byte[] value;
        if (str.length() < 256) {
            value = new byte[str.length() / 2];
            String hex;
            for (int i = 0; i < str.length(); i += 2) {
                hex = str.substring(i, i + 2);
                // Each pair is parsed unsigned and then narrowed, so "ff" gives -1 and "0A1B2C3D"
                // gives {0x0A, 0x1B, 0x2C, 0x3D}.
                value[i / 2] = Integer.valueOf(hex, 16).byteValue();
            }
        } else {
            throw new NumberFormatException();
        }
        return value;
    }

    public static String convertRFIDBytesToString(byte[] byteArray) {
        StringBuilder hex = new StringBuilder();
        for (byte b : byteArray) {
            // byte2int removes sign extension, so each byte prints as two lowercase hex digits,
            // reversing convertRFIDStringToBytes; {-1, 10} gives "ff0a".
            hex.append(String.format(Locale.getDefault(), "%02x", ByteUtil.byte2int(b)));
        }
        return hex.toString();
    }

    public static int byteArray2Int(final byte[] src) {
        if (src == null) {
            // An empty array also returns 0 because the loop does not run.
            return 0;
        }
        int ret = 0;
        for (int i = 0; i < Math.min(4, src.length); i++) {
            // Reads at most the last four bytes, last byte lowest; {1, 2, 3} gives 0x010203 =
            // 66051, and {9, 0, 0, 1, 2} ignores the 9 and gives 258.
            ret += (src[src.length - 1 - i] & 0xFF) << 8 * i;
        }
        return ret;
    }

    public static byte pixelsToByte(int[] pixels) {
        if (pixels.length != 8) {
            throw new IllegalArgumentException("number of pixels must be 8");
        }
        byte b = 0;
        for (int pixel : pixels) {
            // Shifting before setting each bit puts the first pixel in the highest bit. Only the
            // value -1 sets a bit, so {-1, 0, 0, 0, 0, 0, 0, -1} gives 0x81, which is -127 as a
            // byte.
            b = (byte) (b << 1);
            if (pixel == -1) {
                b |= 1;
            } else {
                b |= 0;
            }
        }
        return b;
    }

    public static short byteToShort(byte[]  rps){
        // rps[0] is the low byte and rps[1] the high byte, so {0x34, 0x12} gives 0x1234 = 4660. A
        // high byte of 0x80 or more makes the short negative. The array needs at least two
        // elements.
        return (short) ((rps[0] & 0xff) |
               (rps[1] & 0xff) << 8);
    }
}
