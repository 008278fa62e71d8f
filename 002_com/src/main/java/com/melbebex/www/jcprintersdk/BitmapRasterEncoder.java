/*
 * Turns an Android Bitmap into 1-bit raster rows and compresses such rows into a byte stream made
 * of text characters. packBitmapBits compares each pixel's gray level from getGrayLevel against a
 * threshold and ORs one bit per pixel into rows padded to 32-bit boundaries, filling the buffer
 * from the bottom image row upward. encodeBitmapRows walks rows of a fixed byte length, writes
 * each byte as two uppercase hex nibbles, shortens runs of the same nibble through
 * encodeRepeatRun, and ends each non-repeated row with CR LF. No state is kept between calls, so
 * one instance can be reused.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * 将bitmap编码为打印数据
 */
public class BitmapRasterEncoder {
    /**
     * 写入重复符号的数量
     *
     * @param ch  重复的字符
     * @param num 字符的重复数量
     * @param buf 当前缓冲区
     * @param pos 当前位置
     * @return 更新后的位置
     */
    public int encodeRepeatRun(byte ch, int num, byte[] buf, int pos) {
        // The count is split into 400s, 20s and a remainder below 20; e.g. num=845 gives r=2,
        // m=45, s=2, k=5, written as "zz", 'h', 'K' and then ch. A num of 0 writes ch alone, and
        // the prefix letters never go past 'y' or 'Y' because s and k are at most 19.
        int r = num / 400;
        int m = num % 400;
        int s = m / 20;
        int k = m % 20;
        for (int i = 0; i < r; i++) buf[pos++] = (byte) 'z';
        if (s > 0) buf[pos++] = (byte) ('f' + s);
        if (k > 0) buf[pos++] = (byte) ('F' + k);
        buf[pos++] = ch;
        return pos;
    }

    /**
     * 将bitmap数据编码到缓冲区
     *
     * @param bmp         bitmap数据
     * @param packByteLen 数据的总字节数
     * @param left        每行的字节数
     * @param buf         输出缓冲区
     * @return bitmap编码后的数据长度
     */
    public int encodeBitmapRows(byte[] bmp, int packByteLen, int left, byte[] buf) {
        // Bytes after the last whole row are ignored when packByteLen is not a multiple of left,
        // and buf must be large enough to hold every encoded row.
        int idx = 0, nRow = packByteLen / left;
        byte ch, ch0;
        for (int i = 0; i < nRow; i++) {
            //与上一行相同时只写入 :
            if (i >= 1) {
                int same = 0;
                for (int j = 0; j < left && bmp[i * left + j] == bmp[(i - 1) * left + j]; j++) {
                    same++;
                }
                // A row equal to the one above is written as the single byte ':', and the continue
                // skips the CR LF as well.
                if (same == left) {
                    buf[idx++] = ':';
                    continue;
                }
            }
            ch = (byte) ((bmp[i * left] & 0xFF) >> 4);
            ch = (byte) ((ch >= 0 && ch <= 9) ? ch + '0' : ch - 10 + 'A');
            ch0 = ch;
            // num counts the repeats after the first nibble of the current run, so a flushed run
            // of n nibbles is passed as n (num+1) and a single nibble as 0, which encodeRepeatRun
            // writes as the bare character.
            int num = 0;
            for (int j = 1; true; j++) {
                if (j >= left * 2) break;
                if (j % 2 == 0) {
                    //行的剩余部分全为0时以 , 结束
                    int zeros = 0;
                    for (int z = j / 2; z < left && (bmp[i * left + z] & 0xFF) == 0; z++) {
                        zeros++;
                    }
                    // With left=4 and bytes A0 00 00 00, 'A' is flushed at j=1; at j=2 the three
                    // zero bytes equal left-1 and ch0 is '0', so the pending '0' run is dropped
                    // and the row becomes "A,". A single trailing zero byte (zeros==1) is encoded
                    // in the normal way.
                    if (zeros == left - j / 2 && zeros > 1) {
                        if (ch0 != '0') {
                            if (num > 0) num++;
                            idx = encodeRepeatRun(ch0, num, buf, idx);
                        }
                        buf[idx++] = ',';
                        break;
                    }
                }
                if (j % 2 == 0) {
                    ch = (byte) ((bmp[i * left + j / 2] & 0xFF) >> 4);
                } else {
                    ch = (byte) (bmp[i * left + j / 2] & 0xFF & 0x0F);
                }
                ch = (byte) ((ch >= 0 && ch <= 9) ? ch + '0' : ch - 10 + 'A');
                //统计重复的数量，同时更新当前行的打印内容
                if (ch == ch0) {
                    num++;
                } else if (ch != ch0) {
                    if (num > 0) num++;
                    idx = encodeRepeatRun(ch0, num, buf, idx);
                    num = 0;
                }
                if (j == (left * 2 - 1)) {
                    // For one-byte rows, two equal nibbles become ',' for 00, '!' for 11, or a run
                    // of 2 otherwise; unequal nibbles were already split by the flush above.
                    if ((left == 1) && (num == 1)) {
                        //每行只有1个字节时，通过！或，来做区分
                        if (ch == '0') buf[idx++] = ',';
                        else if (ch == '1') buf[idx++] = '!';
                        else idx = encodeRepeatRun(ch, num + 1, buf, idx);
                    } else {
                        if (num > 0) num++;
                        idx = encodeRepeatRun(ch, num, buf, idx);
                        num = 0;
                    }
                }
                ch0 = ch;
            }
            buf[idx++] = 0x0d;
            buf[idx++] = 0x0a;
        }
        return idx;
    }

    /**
     * 获取点阵的灰色度
     *
     * @param color   颜色值
     * @param nRedScl 灰度比例
     * @return 点阵灰色度
     */
    public int getGrayLevel(int color, float nRedScl) {
        // Averages R, G and B in floating point, then scales and truncates; white with scale 1.0
        // gives 255. Only the upper bound is clamped.
        int gray = (int) ((float) ((Color.red(color) + Color.green(color) + Color.blue(color)) / 3.0) * nRedScl);
        if (gray > 255) gray = 255;
        return gray;
    }


    /**
     * 将bitmap打包成位图数据
     *
     * @param bmp bitmap数据
     * @param buf 输出的缓冲区
     * @return 结果, 0: 成功，其它：失败
     */
    public int packBitmapBits(Bitmap bmp, byte[] buf) {
        int width, height, i, j, k, nBmpRow;
        byte[] bit = new byte[8];

        // The masks put pixel k%8 into bits from most significant (0x80) to least, so the first
        // pixel of each group of eight is the top bit of its byte.
        bit[0] = (byte) 0x80;
        bit[1] = (byte) 0x40;
        bit[2] = (byte) 0x20;
        bit[3] = (byte) 0x10;
        bit[4] = (byte) 0x08;
        bit[5] = (byte) 0x04;
        bit[6] = (byte) 0x02;
        bit[7] = (byte) 0x01;

        if (bmp == null) return -1;
        nBmpRow = 0;
        height = bmp.getHeight();
        width = bmp.getWidth();
        //需要32位对齐...
        for (i = height - 1; i >= 0; i--)//垂直翻转
        {
            //像素点
            for (j = 0, k = 0; k < width; k++) {
                if (getGrayLevel(bmp.getPixel(k, i), 1.0f) > 127) {
                    buf[nBmpRow + j] |= bit[k % 8];
                }
                if (k % 8 == 7) {
                    j++;
                }
            }
            // The row stride rounds the width up to 32 bits: width 100 gives (131/32)*32/8 = 16
            // bytes, so buf needs 16*height bytes.
            nBmpRow += ((width + 31) / 32 * 32) / 8;
        }
        return 0;
    }
}
