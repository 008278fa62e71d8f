/*
 * Turns a one-byte-per-pixel image, where 0xff is white and any other value is black, into rows of
 * 1-bit pixels packed eight to a byte, and wraps those rows in a PageData. With isFristPro it
 * first drops all-white rows at the bottom and top. It also builds row frames that start with 0x55
 * 0x55 and a command byte, carry a length, the row number and a height, and end with an XOR
 * checksum and 0xAA 0xAA. dealRowBtPostData chooses the frame from the number of points in a row:
 * none gives 0x84 (blank line), fewer than six gives 0x83 (coordinates) and six or more gives 0x85
 * (bit pattern).
 */
package com.melbebex.www.jcprintersdk.util;

import com.melbebex.www.jcprintersdk.PageData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ImageCompressUtil {

    /**
     * A pixel column with its gray value. equals and hashCode both use the two fields, so equal
     * points match in hash collections and in List.contains, and null or any other type compares
     * unequal.
     */
    public static class ImagePoint {
        public int x;
        public int gray;

        public ImagePoint(int x, int gray) {
            this.x = x;
            this.gray = gray;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof ImagePoint) {
                ImagePoint ex = (ImagePoint) o;
                return ex.x == x && ex.gray == gray;
            }
            return super.equals(o);
        }

        @Override
        public int hashCode() {
            // Uses the usual 17/31 mix: x=2 and gray=0 give (17*31+2)*31+0 = 16399.
            int result = 17;
            result = 31 * result + x;
            result = 31 * result + gray;
            return result;
        }
    }

    private static int CHECK_FOR_200 = 200;

    /**
     * @param b     图像像素数据，每个像素一个字节
     * @param width 图像宽度
     * @param rows  图像行数
     */
    private byte[][] packBits(byte[] b, int width, int rows) {
        // Rounds the width up to a multiple of 8 so each row fills whole bytes: width 10 gives 17
        // & ~7 = 16 bits, which is two bytes per row. b must hold at least rows*width bytes, read
        // row after row.
        int length = (width + 7) & (~7);
        byte ps[][] = new byte[rows][length / 8];
        for (int r = 0; r < rows; r++) {
            byte bb[] = new byte[length];
            System.arraycopy(b, r * width, bb, 0, width);
            for (int i = 0; i < width; i++) {
                //0对应白色,1对应黑色
                bb[i] = (byte) (bb[i] == (byte) 0xff ? 0 : 1);
            }
            // Pad bits past the real width stay 0, which is white, so they print nothing.
            int left = length - width;
            for (int i = 0; i < left; i++) {
                bb[width + i] = 0;
            }
            for (int i = 0; i < length / 8; i++) {
                byte t = 0;
                for (int j = 0; j < 8; j++) {
                    byte m = bb[i * 8 + j];
                    // Pixel j of each group goes to bit 7-j, most significant bit first: pixels
                    // 1,0,1,0,0,0,0,0 give 0xA0.
                    t |= (m & 0xff) << (7 - j);
                }
                ps[r][i] = t;
            }
        }
        return ps;
    }

    /**
     * Packs the same way as packBits, but with isFristPro it first removes the all-white rows at
     * the end and then at the start, and takes both counts off rows, so the result can have fewer
     * rows than requested.
     */
    public static byte[][] getPacketData(byte[] b, int width, int rows, boolean isFristPro) {
        //去掉图片头部和尾部空白行
        if (isFristPro) {
            // The tail is cut first and the head is measured on the shortened array, so an
            // all-white image is counted only once. With 5 white rows, l is 5, the array becomes
            // empty, h is 0 and rows drops to 0, which gives an empty result.
            int l = getTailBlankLine(b, width);
            if (l > 0) {
                int newImageLength = b.length - width * l;
                byte newImage[] = new byte[newImageLength];
                System.arraycopy(b, 0, newImage, 0, newImageLength);
                b = newImage;
            }

            int h = getHeadBlankLine(b, width);
            if (h > 0) {
                int newImageLength = b.length - h * width;
                byte newImage[] = new byte[newImageLength];
                System.arraycopy(b, h * width, newImage, 0, newImageLength);
                b = newImage;
            }
            rows = rows - h - l;
        }

        int length = (width + 7) & (~7);
        byte ps[][] = new byte[rows][length / 8];
        for (int r = 0; r < rows; r++) {
            byte bb[] = new byte[length];
            System.arraycopy(b, r * width, bb, 0, width);
            for (int i = 0; i < width; i++) {
                //0对应白色,1对应黑色
                bb[i] = (byte) (bb[i] == (byte) 0xff ? 0 : 1);
            }
            int left = length - width;
            for (int i = 0; i < left; i++) {
                bb[width + i] = 0;
            }
            for (int i = 0; i < length / 8; i++) {
                byte t = 0;
                for (int j = 0; j < 8; j++) {
                    byte m = bb[i * 8 + j];
                    t |= (m & 0xff) << (7 - j);
                }
                ps[r][i] = t;
            }
        }
        return ps;
    }

    /**
     * Picks the frame for one row from the size of err. k must hold at least five lists: the sizes
     * at indices 2, 3 and 4 are sent as three counts, and the list at index 1 supplies the bits
     * for 0x85.
     */
    private static List<Byte> dealRowBtPostData(int row, int height, List<List<ImageCompressUtil.ImagePoint>> k, List<ImagePoint> err, int maxPointCount, boolean isCoordinateAbs) {
        int countX = k.get(2).size();
        int countY = k.get(3).size();
        int countZ = k.get(4).size();
        // Sends the row number as a high byte then a low byte: row 300 gives 1 and 44. Rows of
        // 65536 or more lose their upper bits in the byte cast.
        byte rowByte1 = (byte) (row / 256);
        byte rowByte2 = (byte) (row % 256);
        if (err.size() == 0) {
            return generateBlankLineData(height, rowByte1, rowByte2);
        } else if (err.size() < 6) {
            // 打印数据包含坐标个数<6,针对指令0x83
            return generateCoordinateData(err, height, countX, countY, countZ, rowByte1, rowByte2, maxPointCount, isCoordinateAbs);

        } else {
            // 打印数据包含坐标个数>=6,针对指令0x85
            return generateDataPatternData(k, height, countX, countY, countZ, rowByte1, rowByte2, maxPointCount, isCoordinateAbs);

        }
    }

    /**
     * Builds the ten-byte 0x84 frame: header, command, length 3 (row high, row low, height),
     * checksum and trailer.
     */
    public static List<Byte> generateBlankLineData(int height, byte rowByte1, byte rowByte2) {
        List<Byte> byteList = new ArrayList<>();
        byteList.add((byte) 0x55);
        byteList.add((byte) 0x55);
        byteList.add((byte) 0x84);
        byteList.add((byte) 0x03);
        byteList.add(rowByte1);
        byteList.add(rowByte2);
        byteList.add((byte) height);
        // 0x87 is 0x84 ^ 0x03, the command and length folded into one constant, so the checksum
        // covers the command, length and body. Height is cut to one byte.
        byteList.add((byte) (0x87 ^ rowByte1 ^ rowByte2 ^ height));
        byteList.add((byte) 0xAA);
        byteList.add((byte) 0xAA);
        return byteList;
    }


    /**
     * 获取坐标指令打印数据-0x83
     */
    private static List<Byte> generateCoordinateData(List<ImagePoint> err, int height, int countX, int countY, int countZ, byte rowByte1, byte rowByte2, int maxPointCount, boolean isCoordinateAbs) {
        byte[] hexValueArray = getPointByCoordinates(err, maxPointCount);
        int command = 0x83;
        // Each point in err takes two bytes, and the 6 counts the body bytes: row high, row low,
        // three count bytes and height. Three points give 6 + 6 = 12.
        int dataLen = hexValueArray.length + 6;
        List<Byte> byteList = new ArrayList<>();
        byteList.add((byte) 0x55);
        byteList.add((byte) 0x55);
        byteList.add((byte) command);
        byteList.add((byte) dataLen);
        byteList.add(rowByte1);
        byteList.add(rowByte2);
        int chx = isCoordinateAbs ? countX : 0;
        int chy = countY;
        int chz = countZ;

        if (isCoordinateAbs) {
            byteList.add((byte) countX);
            byteList.add((byte) countY);
            byteList.add((byte) countZ);
        } else {
            // In relative mode the first count byte is 0 and the sum of the three counts follows
            // as high and low bytes: counts 200, 100 and 50 sum to 350, which is sent as 1 and 94.
            int yz = countX + countY + countZ;
            chy = (byte) (yz / 256);
            chz = (byte) (yz % 256);
            byteList.add((byte) 0);
            byteList.add((byte) chy);
            byteList.add((byte) chz);
        }
        byteList.add((byte) height);
        // chx, chy and chz hold exactly the count bytes that were sent, so the checksum matches
        // the frame in both modes. Each coordinate byte is then XORed in, and only the low 8 bits
        // are sent.
        int chs = dataLen ^ command ^ rowByte1 ^ rowByte2 ^ chx ^ chy ^ chz ^ height;

        for (int i = 0; i < hexValueArray.length; i++) {
            byteList.add(hexValueArray[i]);
            chs ^= hexValueArray[i];
        }
        byteList.add((byte) chs);
        byteList.add((byte) 0xAA);
        byteList.add((byte) 0xAA);
        return byteList;


    }


    /**
     * 获取数据指令打印数据-0x85
     *
     * @param maxPointCount   点数量
     * @param isCoordinateAbs true-绝对坐标 false-相对坐标
     */
    private static List<Byte> generateDataPatternData(List<List<ImagePoint>> k, int height, int countX, int countY, int countZ, byte rowByte1, byte rowByte2, int maxPointCount, boolean isCoordinateAbs) {
        int command = 0x85;


        // Makes one 0/1 byte for each point of k's list at index 1, capped at maxPointCount, then
        // pads with zeros to a multiple of 8: 13 points become 16 entries.
        byte[] pointByData = getPointByData(k.get(1), maxPointCount);
        int length = pointByData.length % 8;
        if (length != 0) {
            byte[] newBytes = new byte[pointByData.length + (8 - length)];
            ByteBuffer wrap = ByteBuffer.wrap(newBytes);
            wrap.put(pointByData);
            for (int i = 0; i < 8 - length; i++) {
                wrap.put((byte) 0);
            }
            pointByData = wrap.array();
        }
        // The size of the int list from ByteUtil.getString sets dataLen. For each element, the
        // byte at index 3 of ByteUtil.int2ByteArray is both sent and XORed into the checksum.
        List<Integer> string = ByteUtil.getString(pointByData);
        int dataLen = string.size() + 6;
        List<Byte> byteList = new ArrayList<>();
        byteList.add((byte) 0x55);
        byteList.add((byte) 0x55);
        byteList.add((byte) command);
        byteList.add((byte) dataLen);
        byteList.add(rowByte1);
        byteList.add(rowByte2);
        int chs = 0;
        if (isCoordinateAbs) {
            byteList.add((byte) countX);
            byteList.add((byte) countY);
            byteList.add((byte) countZ);
            chs = dataLen ^ command ^ rowByte1 ^ rowByte2 ^ countX ^ countY ^ countZ ^ height;
        } else {
            byteList.add((byte) 0);
            int c = countX + countY + countZ;
            byte ypx = (byte) (c / 256);
            byte zpx = (byte) (c % 256);
            byteList.add(ypx);
            byteList.add(zpx);
            chs = dataLen ^ command ^ rowByte1 ^ rowByte2 ^ 0 ^ ypx ^ zpx ^ height;
        }
        byteList.add((byte) height);
        for (int i = 0; i < string.size(); i++) {
            byteList.add(ByteUtil.int2ByteArray(string.get(i))[3]);
            chs ^= ByteUtil.int2ByteArray(string.get(i))[3];
        }
        byteList.add((byte) chs);
        byteList.add((byte) 0xAA);
        byteList.add((byte) 0xAA);
        return byteList;
    }

    /**
     * At most maxPointCount points are used. Gray 0 maps to 1 and any other gray value maps to 0.
     */
    public static byte[] getPointByData(List<ImageCompressUtil.ImagePoint> ps, int maxPointCount) {
        int length = Math.min(ps.size(), maxPointCount);
        byte bytes[] = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (ps.get(i).gray == 0 ? 1 : 0);
        }
        return bytes;
    }

    /**
     * The array is sized for every point, but only the first min(size, maxPointCount) pairs are filled, so any
     * remaining pairs stay zero.
     */
    public static byte[] getPointByCoordinates(List<ImagePoint> ps, int maxPointCount) {
        byte bytes[] = new byte[ps.size() * 2];
        int l = Math.min(ps.size(), maxPointCount);
        for (int h = 0; h < l; h++) {
            int x = ps.get(h).x;
            byte[] tag_bytes = ByteUtil.getHexByOctal(x);
            // An x of 255 or less is sent as 0 followed by the first byte from
            // ByteUtil.getHexByOctal; a larger x uses that call's first two bytes in order. Either
            // way each point takes two bytes.
            if (x > 255) {
                bytes[h * 2] = tag_bytes[0];
                bytes[h * 2 + 1] = tag_bytes[1];
            } else {
                bytes[h * 2] = 00;
                bytes[h * 2 + 1] = tag_bytes[0];

            }
        }
        return bytes;
    }

    /**
     * Packs the image with getPacketData and puts each packed row into its own PageLine of a
     * single PageSet. The line count follows the packed rows, which can be fewer than rows after
     * trimming.
     */
    public static PageData generatePageData(byte[] b, int width, int rows, boolean isFristPro) {
        byte[][] packetData = getPacketData(b, width, rows, isFristPro);
        PageData pageData = new PageData();
        pageData.widthDots = rows;
        pageData.heightDots = width;
        // The row packets are the lines of one page set.
        PageData.PageSet pageSet = new PageData.PageSet();
        pageSet.lines = new PageData.PageLine[packetData.length];
        for (int i = 0; i < packetData.length; i++) {
            pageSet.lines[i] = new PageData.PageLine();
            pageSet.lines[i].bytes = packetData[i];
        }
        pageData.pageSets = new PageData.PageSet[]{pageSet};
        return pageData;
    }

    /****
     * 获取尾部空白行数<br>
     */
    public static int getTailBlankLine(byte[] bytes, int width) {
        int count = 0;
        int lenth = bytes.length;
        int rows = lenth / width;
        byte rowByte[] = null;
        for (int i = 1; i <= rows; i++) {
            rowByte = new byte[width];
            System.arraycopy(bytes, lenth - i * width, rowByte, 0, width);
            for (int j = 0; j < rowByte.length; j++) {
                if (rowByte[j] != (byte) 0xff) {
                    return count;
                }
            }
            count++;
        }
        return count;
    }

    /**
     * Counts the same way from the first row downward. A remainder shorter than width at the end
     * is ignored, and an empty array gives 0.
     */
    public static int getHeadBlankLine(byte[] bytes, int width) {
        int count = 0;
        int length = bytes.length;
        int rows = length / width;
        byte rowByte[] = null;
        for (int i = 0; i < rows; i++) {
            rowByte = new byte[width];
            System.arraycopy(bytes, i * width, rowByte, 0, width);
            for (int j = 0; j < rowByte.length; j++) {
                if (rowByte[j] != (byte) 0xff) {
                    return count;
                }
            }
            count++;
        }
        return count;
    }

}
