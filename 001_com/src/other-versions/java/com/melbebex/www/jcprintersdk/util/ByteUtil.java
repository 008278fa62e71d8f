/*
 * Conversions between ints, bytes, hex text and bit strings, plus an MD5 helper and two per-pixel
 * bitmap routines. Multi-byte integers are big-endian: int2ByteArray writes the high byte first
 * and byteArray2Int reads the last byte as the lowest. Hex output is two lowercase digits per
 * byte, built by toHex and reused by the RFID formatter. getString(byte[]) groups a run of 0/1
 * bytes into 8-bit values through the private splitting helpers. pixelsToByte and
 * getBinaryzationBitmap turn pixels into 1-bit data and black-or-white images.
 */
package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class ByteUtil {
    /**
     * Chunk width, in characters, for the bit-string splitting helpers.
     */
    private final static int SPLIT_LENGTH = 8;

    /**
     * 将int转换为16进制字节数组
     *
     * @param intLength 需要换换修改的 int 数据
     * @return 返回转换好的 bype 数组
     */
    public static byte[] getHexByOctal(int intLength) {
        String temp = Integer.toHexString(intLength);

        // Odd-length hex needs one extra byte and a leading 0, e.g. 418 = 0x1a2 becomes "01a2" and
        // then {0x01, 0xA2}; 0 gives {0x00}, and a negative int uses all 8 hex digits and gives 4
        // bytes.
        int count = temp.length() % 2 != 0 ? temp.length() / 2 + 1 : temp.length() / 2;
        temp = temp.length() % 2 != 0 ? "0" + temp : temp;

        byte[] result = new byte[count];
        for (int i = 0; i < count; ++i) {
            int value = Integer.parseInt(temp.substring(i * 2, i * 2 + 2), 16);
            result[i] = (byte) value;
        }

        return result;
    }

    /**
     * byte数据转换为int数据
     *
     * @param arr 需要换换修改的 byte 数据
     * @return 返回转换好的 int 数据
     */
    public static List<Integer> getString(byte[] arr) {
        StringBuilder builder = new StringBuilder();
        for (byte a : arr) {
            // append(byte) writes the decimal value, so each byte must be 0 or 1 for the text to
            // be a bit string; other values make parseInt with radix 2 throw
            // NumberFormatException.
            builder.append(a);
        }
        List<String> list = getString(builder.toString());
        List<Integer> newArr = new ArrayList<>();

        int size = list.size();
        for (int i = 0; i < size; i++) {
            // Each 8-character chunk is read as unsigned binary, e.g. "10110011" gives 179.
            newArr.add(Integer.parseInt(list.get(i), 2));
        }
        return newArr;
    }

    /**
     * 拆分字符串
     *
     * @param str 字符串
     * @return list 数组
     */
    private static List<String> getString(String str) {

        // The chunk count rounds up, e.g. 10 bits give 2 chunks.
        int size = str.length() / SPLIT_LENGTH;
        int other = str.length() % SPLIT_LENGTH;
        if (other != 0) {
            size += 1;
        }
        // The second argument is a chunk count, which getStrList uses as its loop bound.
        return getStrList(str, size);
    }

    /**
     * 拆分字符串
     *
     * @param inputString 原始字符串
     * @param length      需要截取的长度
     * @return list 数组
     */
    private static List<String> getStrList(String inputString, int length) {

        List<String> list = new ArrayList<>();
        for (int index = 0; index < length; index++) {
            // Chunk i covers [8i, 8i+8); the last one may run past the end and is then padded by
            // substring.
            String childStr = substring(inputString, index * SPLIT_LENGTH, (index + 1) * SPLIT_LENGTH);
            list.add(childStr);
        }
        return list;
    }

    /**
     * 字符串按照一定的位数截取
     *
     * @param str         字符串
     * @param startIndex  开始位数
     * @param endIndex    结束位数
     * @return str
     */
    private static String substring(String str, int startIndex, int endIndex) {

        int index = str.length();
        // A start past the end yields null; getStrList never reaches this, because its count comes
        // from rounding up the length.
        if (startIndex > index) {
            return null;
        }

        if (endIndex <= index) {
            return str.substring(startIndex, endIndex);
        } else {
            // A short tail is left-padded with zeros to 8 characters, so "10" becomes "00000010"
            // (value 2); the loop bound uses the unpadded tail length, so it inserts exactly 8
            // minus that many zeros.
            StringBuilder tempStr = new StringBuilder(str.substring(startIndex, index));
            for (int i = 0; i < SPLIT_LENGTH - str.substring(startIndex, index).length(); i++) {
                tempStr.insert(0, "0");
            }
            return tempStr.toString();
        }
    }

    /**
     * byte转int
     */
    public static int byte2int(byte byteNum) {
        // Masking drops sign extension, e.g. (byte) 0xF0 is -16 as a byte but 240 here.
        return byteNum & 0xFF;
    }


    /**
     * int转成4字节的byte数组
     *
     * @param num 需要转成 byte 的 int 数据
     * @return 返回转换好的 byte[] 数组
     */
    public static byte[] int2ByteArray(int num) {
        byte[] byteNum = new byte[4];
        // Big-endian: 0x01020304 gives {0x01, 0x02, 0x03, 0x04}, and negative values keep their
        // two's complement bytes.
        byteNum[0] = (byte) ((num >> 24) & 0xFF);
        byteNum[1] = (byte) ((num >> 16) & 0xFF);
        byteNum[2] = (byte) ((num >> 8) & 0xFF);
        byteNum[3] = (byte) ((num) & 0xFF);
        return byteNum;
    }


    /**
     * 将字节转换为16进制
     */
    public static String toHex(byte... buf) {
        StringBuilder sb = new StringBuilder();
        // A null array, including a varargs call passed null, returns an empty string.
        if (buf == null) {
            sb.append("");
            return sb.toString();
        }
        for (byte b : buf) {
            // OR with 0xFFFFFF00 forces an 8-digit hex string, so substring(6) keeps exactly the
            // last two digits, e.g. 0x0A gives "ffffff0a" and then "0a".
            sb.append(Integer.toHexString(0xFFFFFF00 | (b & 0xFF)).substring(6));
        }
        return sb.toString();
    }

    /**
     * 打印日志的时候字节转换为16进制
     */
    public static String toHexLog(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        if (buf == null || buf.length == 0) {
            sb.append("");
            return sb.toString();
        }

        // The first byte is written without a separator, so the output reads like "0x0a, 0xff".
        sb.append("0x" + Integer.toHexString(0xFFFFFF00 | (buf[0] & 0xFF)).substring(6));
        for (int i = 1; i < buf.length; i++) {
            sb.append(", ");
            sb.append("0x").append(Integer.toHexString(0xFFFFFF00 | (buf[i] & 0xFF)).substring(6));
        }
        return sb.toString();
    }

    /**
     * 计算数据的md5校验和
     *
     * @param src 数据字节
     * @return md5 摘要
     * @throws NoSuchAlgorithmException 不支持 MD5 时抛出
     */
    public static byte[] getMd5(byte[] src) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(src, 0, src.length);
        // An MD5 digest is always 16 bytes long.
        byte[] sum = digest.digest();
        return sum;
    }


    /**
     * 二进制转字符串
     *
     * @param bits 二进制数组
     * @return 返回 二进制字符串格式
     */
    public static String conver2HexStr(byte[] bits) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bits.length; i++) {
            // Each byte becomes 8 zero-padded binary digits, e.g. 0x05 gives "00000101"; the mask
            // keeps negative bytes from printing 32 bits.
            sb.append(String.format("%8s", Integer.toBinaryString(bits[i] & 0xFF)).replace(' ', '0'));
        }

        return sb.toString();
    }

    /**
     * 将16进制格式的字符串(RFID)转换为byte数组
     * 注意:
     * 1.16进制字符串格式长度必须为4的倍数且小于256，如"FFFF","AA001122"
     *
     * @param hexStr 16进制格式的字符串
     * @return 返回转换好的 byte 数组
     */
    public static byte[] convertRFIDStringToBytes(@NonNull String hexStr) {
        // Both checks throw a bare NumberFormatException; together they allow lengths 0, 4, 8 and
        // so on up to 252, so at most 126 bytes, and an empty string returns an empty array.
        if (!(hexStr.length() % 4 == 0)) {
            throw new NumberFormatException();
        }
        if (!(hexStr.length() < 256)) {
            throw new NumberFormatException();
        }
        int len = hexStr.length() / 2;
        byte[] bytes = new byte[len];
        int indexChar = 0;//hexStr 字符串的索引
        int indexByte = 0;//bytes 数组的索引
        while (indexChar < hexStr.length()) {
            String hexChar = hexStr.substring(indexChar, indexChar + 2);
            // Each pair of characters becomes one byte, e.g. "AA001122" gives {0xAA, 0x00, 0x11,
            // 0x22}; non-hex characters throw NumberFormatException.
            int value = Integer.valueOf(hexChar, 16);
            bytes[indexByte] = (byte) value;

            indexChar += 2;
            indexByte += 1;
        }
        return bytes;
    }

    /**
     * 将bytes数组(RFID)转换为16进制格式的字符串
     *
     * @param bytes byte数组
     * @return 返回转换好的 String 数据
     */
    public static String convertRFIDBytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The output is lowercase, so converting "AA00" to bytes and back yields "aa00".
            sb.append(toHex(b));
        }
        return sb.toString();
    }

    /**
     * 字节数组转整型
     *
     * @param b 需要转成 int 数据的 byte 数组
     * @return 返回转换好的 int 数据
     */
    public static int byteArray2Int(byte[] b) {
        // An empty array also gives 0, since the loop does not run.
        if (b == null) {
            return 0;
        }
        int intValue = 0;
        // Only the last four bytes count, read big-endian, e.g. {0x01, 0x02} gives 258 and a
        // 5-byte array ignores its first byte; the shifted values never overlap, so + acts like |.
        for (int i = 0; i < Math.min(4, b.length); i++) {
            intValue += ((b[b.length - 1 - i] & 0xFF) << (i * 8));
        }
        return intValue;
    }

    /**
     * 8个pixel转一个byte，黑为'0',白为'1';8个'0'对应着这一byte的data bit 'low'(the last bit)
     *
     * @param pixels 一个byte需要的八个pixel色值
     * @return 返回转换好的一个 byte 类型数据
     */
    public static byte pixelsToByte(int[] pixels) {
        if (pixels.length == 8) {
            byte temp = 0;
            for (int i = 0; i < pixels.length; i++) {
                // Shifting before each OR puts pixel 0 in the most significant bit, e.g.
                // {-1,0,0,0,0,0,0,-1} gives 0x81.
                temp = (byte) (temp << 1);
                // Only exactly -1 (opaque white, 0xFFFFFFFF) sets a bit; any other color,
                // including near-white or transparent white, gives 0.
                if (pixels[i] == -1)
                    temp = (byte) (temp | 1);
                else
                    temp = (byte) (temp | 0);
            }
            return temp;
        } else {
            throw new IllegalArgumentException("number of pixels must be 8");
        }
    }

    /**
     * 二值化
     *
     * @param bitmap 图
     * @return 二值化后的图
     */
    public static Bitmap getBinaryzationBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth(); // 得到图片的宽，高
        int h = bitmap.getHeight();

        // Works on a mutable ARGB_8888 copy, so the input bitmap is left unchanged.
        Bitmap bmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                int col = bmp.getPixel(i, j);
                int color_a = col & 0xFF000000;  // 取alpha通道值
                int color_r = (col & 0x00FF0000) >> 16; // 取red通道值
                int color_g = (col & 0x0000FF00) >> 8;  // 取green通道值
                int color_b = col & 0x000000FF;         // 取blue通道值
                // Weighted luminance, e.g. r=g=b=100 gives 100 and turns white, while pure red
                // (255,0,0) gives 76 and turns black.
                int value = (int) (color_r * 0.3 + color_g * 0.59 + color_b * 0.11);

                // The cutoff here is 95, not the 127 of CommonBitmapUtil.getThreshValue, so a gray
                // of 110 turns white here.
                if (value <= 95) {
                    value = 0;
                } else {
                    value = 255;
                }
                int newColor = value; // 计算新像素点色值
                // Alpha is kept as read, so transparent pixels stay transparent after their color
                // is set.
                bmp.setPixel(i, j, color_a | (newColor << 16) | (newColor << 8) |
                        newColor);
            }
        }
        return bmp;
    }
}
