/*
 * Static byte and bit helpers for the printer code. They convert between ints, shorts, hex text,
 * binary text and byte arrays, take an MD5 digest, parse and print RFID hex, and threshold and
 * pack bitmap pixels. The only shared state is SPLIT_LENGTH, the group width used by the chain
 * getString(byte[]) -> getString(String) -> getStrList -> substring.
 */
package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.PrinterLog;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Function: byte 字节相关操作
 *
 */
public class ByteUtil {

    //分割长度
    private static final int SPLIT_LENGTH = 8;

    public static byte[] getHexByOctal(int octal) {
        // The value goes through a hex string padded to even length, so the result is big-endian
        // with only as many bytes as needed: 300 -> "12c" -> "012c" -> {0x01, 0x2C}, and 0 gives
        // {0x00}. A negative int gives eight hex digits and four bytes.
        String hexStr = Integer.toHexString(octal);
        if (hexStr.length() % 2 != 0) {
            hexStr = "0" + hexStr;
        }
        byte[] r = new byte[(hexStr.length()) / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16);
        }
        return r;
    }

    public static List<Integer> getString(byte[] values) {
        StringBuilder sb1 = new StringBuilder();
        // Each byte is appended as signed decimal text, so parseInt with radix 2 needs every entry
        // to be 0 or 1. For example, nine entries 1,0,1,1,0,0,0,0,1 split into "10110000" and a
        // left-padded "00000001", which gives [176, 1].
        for (byte b : values) {
            sb1.append(b);
        }
        //分割数
        List<String> listStr = getString(sb1.toString());
        List<Integer> list = new ArrayList<>();
        int size = listStr.size();
        for (int i = 0; i < size; i++) {
            int eight = Integer.parseInt(listStr.get(i), 2);
            list.add(eight);
        }

        return list;
    }

    private static List<String> getString(String str) {
        //分割数
        int count = (str.length()) / SPLIT_LENGTH;
        if ((str.length()) % SPLIT_LENGTH != 0) {
            count = count + 1;
        }
        return getStrList(str, count);
    }

    private static List<String> getStrList(String inputString, int length) {
        List<String> strList = new ArrayList<>();
        for (int index = 0; index < length; index++) {
            strList.add(substring(inputString, SPLIT_LENGTH * index, SPLIT_LENGTH * (index + 1)));
        }
        return strList;
    }

    private static String substring(String str, int f, int t) {
        if (f > str.length())
            return null;
        if (t > str.length()) {
            StringBuilder strBuilder = new StringBuilder(str.substring(f, str.length()));
            for (int i = 0; i < SPLIT_LENGTH - str.substring(f, str.length()).length(); i++) {
                strBuilder.insert(0, "0");
            }
            String newStr = strBuilder.toString();
            return newStr;
        } else {
            return str.substring(f, t);
        }
    }


    /**
     * byte转int
     */
    public static int byte2int(byte b) {
        // Masking removes sign extension, so a byte reads as 0..255: (byte)0xF0 gives 240, not
        // -16.
        return b & 0xFF;
    }

    /**
     * int转byte数组
     */
    public static byte[] int2ByteArray(int res) {
        byte[] targets = new byte[4];
        // Big-endian, high byte first: 300 -> {0, 0, 0x01, 0x2C}.
        targets[0] = (byte) (res >> 24 & 255);
        targets[1] = (byte) (res >> 16 & 255);
        targets[2] = (byte) (res >> 8 & 255);
        targets[3] = (byte) (res & 255);
        return targets;
    }

    /**
     * @Description： byte[]数组(1个字节的数组)转十六进制
     */
    public static String toHex(byte... buffer) {
        StringBuilder builder = new StringBuilder();
        if (buffer == null) {
            builder.append("");
            return builder.toString();
        }
        for (byte b : buffer) {
            //与0xFF相与，得到一个int
            int val = b & 0xFF;
            //转换为十六进制，高位补齐
            String hex = Integer.toHexString(val | 0x80000000);
            //截取最后两位
            hex = hex.substring(hex.length() - 2);
            builder.append(hex);
        }
        return builder.toString();
    }

    /**
     * @Description： byte[]数组(1个字节的数组)转十六进制，用于日志输出
     */
    public static String toHexLog(byte[] buffer) {
        // When verbose logging is off, "" is returned and no hex text is built.
        if (!PrinterLog.isVerbose()) return "";
        StringBuilder builder = new StringBuilder();
        if (buffer == null || buffer.length == 0) {
            builder.append("");
            return builder.toString();
        }
        //0x
        String val = "0x" + Integer.toHexString(buffer[0] & 0xFF | 0x80000000).substring(6);
        builder.append(val);
        for (int i = 1; i < buffer.length; i++) {
            builder.append(", ");
            val = "0x" + Integer.toHexString(buffer[i] & 0xFF | 0x80000000).substring(6);
            builder.append(val);
        }
        return builder.toString();
    }

    public static byte[] getMd5(byte[] infoBytes) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.update(infoBytes, 0, infoBytes.length);
        return messageDigest.digest();
    }

    public static String conver2HexStr(byte[] bt) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bt.length; i++) {
            // Each byte becomes eight binary digits, zero-padded on the left: 5 -> "00000101".
            sb.append(String.format("%8s", Integer.toBinaryString(bt[i] & 0xFF)).replace(' ', '0'));
        }
        return sb.toString();
    }

    /**
     * RFID  string to bytes
     */
    public static byte[] convertRFIDStringToBytes(@NonNull String str) {
        // Only hex strings whose length is a multiple of 4 and under 256 pass: "0a1b" -> {0x0A,
        // 0x1B}. Any other length, or a pair that is not hex, throws PrinterException with code
        // 0x2600.
        if(str.length() % 4 != 0 || str.length() >= 256)
            throw new JCPrinter.PrinterException(0x2600);
        byte[] bytes = new byte[str.length() / 2];
        try {
            for (int i = 0; i < str.length(); i += 2) {
                String bit = str.substring(i, i+2);
                int temp = Integer.valueOf(bit, 16);
                bytes[i / 2] = (byte) temp;
            }
        }catch (Exception err){
            throw new JCPrinter.PrinterException(0x2600);
        }
        return bytes;
    }

    public static String convertRFIDBytesToString(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        for (byte b : bytes) {
            // Writes two lowercase hex digits per byte, the reverse of convertRFIDStringToBytes:
            // {0x0A, 0x1B} -> "0a1b".
            value.append(String.format(Locale.getDefault(), "%02x", byte2int(b)));
        }
        return value.toString();
    }

    public static int byteArray2Int(byte[] b) {
        if(b == null) return 0;
        int res = 0;
        // At most the last four bytes are used, big-endian: {0x01, 0x02, 0x03} gives 0x010203 =
        // 66051, and an empty array gives 0.
        for (int i = 0; i < Math.min(4, b.length); i++) {
            // 从末尾取字节，左移i*8位后累加
            res += ((b[b.length - 1 - i] & 0xFF) << (i * 8));
        }
        return res;
    }

    /**
     *
     * @param px 8 pixel
     */
    public static byte pixelsToByte(int[] px) {
        // Packs the eight pixels most significant first; exactly Color.WHITE sets a 1 and any
        // other value a 0. So WHITE, six non-white pixels, then WHITE gives 0b10000001, which is
        // stored as the signed byte -127.
        if(px.length != 8) throw new IllegalArgumentException("number of pixels must be 8");
        byte aRet = 0;
        for (int bit : px) {
            aRet = (byte) (aRet << 1);
            if(bit == Color.WHITE)
                aRet |= 1;
            else aRet |= 0;
        }
        return aRet;
    }

    public static Bitmap getBinaryzationBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
            // Works on a mutable ARGB_8888 copy, so the input bitmap keeps its pixels; here y
            // walks columns and x walks rows, matching getPixel(y, x).
            Bitmap argbBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            for (int y = 0; y < w; y++) {
                for (int x = 0; x < h; x++) {
                    int color = argbBitmap.getPixel(y, x);
                    int a = color & 0xFF000000;
                    int r = (color & 0x00FF0000) >> 16;
                    int g = (color & 0x0000FF00) >> 8;
                    int b = (color & 0x000000FF);
                    // Gray is 0.3R + 0.59G + 0.11B with a threshold of 95, and alpha is kept. Pure
                    // red gives 76 and turns black; pure green gives 150 and turns white.
                    int gray = (int) ((float) r * 0.3 + (float) g * 0.59 + (float) b * 0.11);
                    //二值化
                    if (gray <= 95)
                        gray = 0;
                    else
                        gray = 255;
                    //合成最终颜色
                    int newColor = a | (gray << 16) | (gray << 8) | gray;
                    //修改最终颜色
                    argbBitmap.setPixel(y, x, newColor);
                }
            }
        return argbBitmap;
    }


    public static short byteToShort(byte[] b){
        // Little-endian, with b[0] the low byte and b[1] the high byte: {0x2C, 0x01} gives 300.
        // b[1] keeps its sign, so the result is a signed short.
        return (short) (((b[1] << 8) | (b[0] & 0xff)));
    }

    public static byte[] getBytes(short i) {
        byte[] b = new byte[2];
        // The reverse of byteToShort, low byte first: 300 -> {0x2C, 0x01}.
        b[0] = (byte) (i & 0x00ff);
        b[1] = (byte) ((i & 0xff00) >> 8);
        return b;
    }




}
