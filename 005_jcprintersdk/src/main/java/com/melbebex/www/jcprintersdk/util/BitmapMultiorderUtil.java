/*
 * Turns a greyscale bitmap, one byte per pixel and width bytes per row, into framed print
 * commands. getPacketData can first trim blank rows from both ends of the bitmap. It then walks
 * the rows, merging runs of identical neighbouring rows and splitting the page into groups of
 * rowsPerDoing rows. dealRowBtPostData turns each run into one command. A row of a single colour
 * gives a short blank-line frame; any other row gives a coordinate frame whose inverted pixel
 * values are packed two per byte and run-length compressed by filterAndRecordRepeats.
 * generatePageData hands the resulting nested lists (groups, commands, bytes) to
 * BitmapEncoder.toPrintData.
 */
package com.melbebex.www.jcprintersdk.util;

import com.melbebex.www.jcprintersdk.bean.ImagePointBean;
import com.melbebex.www.jcprintersdk.BitmapEncoder;
import com.melbebex.www.jcprintersdk.PageData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class BitmapMultiorderUtil {

    /**
     * Rows per group; static and overwritten with rowsPerDoing on every getPacketData call, so the
     * starting 200 only holds until the first call, and all callers share the one value.
     */
    private static int CHECK_FOR_200 = 200;

    /**
     * widthDots (the row count) is the height passed in here, before any blank-row clipping. Clipping inside
     * getPacketData only changes that method's own copy of height.
     */
    public static PageData generatePageData(byte[] allBuf, int width, int height, int rowsPerDoing, int rowType, boolean isClipBlankPrint) {
        List<List<List<Byte>>> datas = getPacketData(allBuf, width, height, rowsPerDoing, rowType, isClipBlankPrint);
        PageData pageData = BitmapEncoder.toPrintData(datas);
        pageData.widthDots = height;
        pageData.heightDots = width;
        return pageData;
    }

    public static List<List<List<Byte>>> getPacketData(byte[] allBuf,
                                                       int width,
                                                       int height,
                                                       int rowsPerDoing,
                                                       int rowType,
                                                       boolean isClipBlankPrint) {
        // Both the modulus and the rowsPerDoing - 1 test below use this value, so a group closes
        // after rowsPerDoing rows; a rowsPerDoing of 0 makes the modulus throw
        // ArithmeticException.
        CHECK_FOR_200 = rowsPerDoing;
        // Trailing blank rows are cut first, then leading ones are counted on the shortened
        // buffer: width 10, height 100, 3 trailing and 2 leading blank rows take the buffer from
        // 1000 to 970 to 950 bytes and height to 95.
        if (isClipBlankPrint) {
            int endClipRowCount = BitmapEncoder.countTrailingBlankRows(allBuf, width);
            if (endClipRowCount > 0) {
                byte[] tempAllBuf = new byte[allBuf.length - endClipRowCount * width];
                System.arraycopy(allBuf, 0, tempAllBuf, 0, tempAllBuf.length);
                allBuf = tempAllBuf;
            }
            int beginClipRowCount = BitmapEncoder.countLeadingBlankRows(allBuf, width);
            if (beginClipRowCount > 0) {
                byte[] tempAllBuf = new byte[allBuf.length - beginClipRowCount * width];
                System.arraycopy(allBuf, beginClipRowCount * width, tempAllBuf, 0, tempAllBuf.length);
                allBuf = tempAllBuf;
            }
            height = height - (beginClipRowCount + endClipRowCount);
        }

        List<List<List<Byte>>> listLists = new ArrayList<>();
        List<List<Byte>> listRowsData = new ArrayList<>();
        byte[] preColumnData = new byte[width];
        // repeatCount is the length of the pending run of equal rows, which always ends at the
        // previous row and so starts at i - repeatCount.
        int repeatCount = 1; // 表示行号为0的行数据重复1次
        // Example, rowsPerDoing 4, rows A A B B B C: row 2 emits (start 0, count 2), row 3 closes
        // group one with (2, 2), row 4 starts a new run, and the last row, differing, emits (4, 1)
        // and (5, 1) as group two.
        for (int i = 0; i < height; i++) {
            boolean isOver200Len = false;
            byte[] nowColumnData = new byte[width];
            // A closing row flushes the pending run together with itself, and every page ends on a
            // closing row, so no rows stay behind in listRowsData after the loop.
            if ((i % CHECK_FOR_200 == (rowsPerDoing - 1)) || (i == height - 1)) {
                isOver200Len = true;
            }
            System.arraycopy(allBuf, i * width, nowColumnData, 0, width);
            // Row 0 only seeds preColumnData, unless it is also the page's last row.
            if (i != 0 || isOver200Len) {
                // A group's first row never joins a run from the group before, which was flushed
                // when that group closed.
                if (i % CHECK_FOR_200 == 0) {
                    repeatCount = 1;
                    if (isOver200Len) {
                        // 新分组的首行即为最后一行 单独发送
                        listRowsData.add(dealRowBtPostData(i, 1, getGrayPointLine(allBuf, width, i), rowType));
                        listLists.add(listRowsData);
                        listRowsData = new ArrayList<>();
                        repeatCount = 0;
                    }
                } else {
                    // 判断两行是否相同
                    boolean isEqual = BitmapEncoder.rowsEqual(width, preColumnData, nowColumnData);
                    if (isOver200Len) {
                        if (isEqual) {
                            // The closing row matches, so it is folded into the pending run and
                            // the count is one higher than repeatCount.
                            listRowsData.add(dealRowBtPostData(i - repeatCount, repeatCount + 1, getGrayPointLine(allBuf, width, i - repeatCount), rowType));
                        } else {
                            listRowsData.add(dealRowBtPostData(i - repeatCount, repeatCount, getGrayPointLine(allBuf, width, i - repeatCount), rowType));
                            listRowsData.add(dealRowBtPostData(i, 1, getGrayPointLine(allBuf, width, i), rowType));
                        }
                        repeatCount = 0;
                        listLists.add(listRowsData);
                        listRowsData = new ArrayList<>();
                    } else {
                        if (isEqual) {
                            // The run length is written as a single byte, so at 255 the run is
                            // emitted and a new run begins at the current row (repeatCount goes to
                            // 0, then 1).
                            if (repeatCount >= 255) {//一条数据最多只能重复0xFF次 否则另起一条指令
                                listRowsData.add(dealRowBtPostData(i - repeatCount, repeatCount, getGrayPointLine(allBuf, width, i - repeatCount), rowType));
                                repeatCount = 0;
                            }
                            repeatCount++;
                        } else {
                            listRowsData.add(dealRowBtPostData(i - repeatCount, repeatCount, getGrayPointLine(allBuf, width, i - repeatCount), rowType));
                            repeatCount = 1;
                        }
                    }
                }
            }
            preColumnData = nowColumnData;
        }
        return listLists;
    }

    // 取第y行的所有点 统计颜色段数及最后一个点的颜色
    public static ImagePointBean getGrayPointLine(byte[] bytes, int width, int y) {
        ImagePointBean imagePointBean = new ImagePointBean();
        List<BitmapEncoder.Pixel> pixelBlackList = new ArrayList<>();
        List<BitmapEncoder.Pixel> pixelAllList = new ArrayList<>();
        imagePointBean.blackData = pixelBlackList;
        imagePointBean.allData = pixelAllList;

        byte[] dataBuf = new byte[width]; // 当前行字节数据数组
        System.arraycopy(bytes, y * width, dataBuf, 0, width);
        int index = -1;
        byte preColorValue = 0;
        for (int i = 0; i < width; i++) {
            byte colorValue = BitmapMultiorderUtil.hexToInverted(dataBuf[i]);
            BitmapEncoder.Pixel pixel = new BitmapEncoder.Pixel(i, colorValue);
            if (index == -1) {
                index = 1;
            } else if (colorValue != preColorValue) {
                index = index + 1;
            } else {
                colorValue = preColorValue;
            }
            pixelBlackList.add(pixel);
            pixelAllList.add(pixel);
            preColorValue = colorValue;
        }
        imagePointBean.colorNumber = index;
        imagePointBean.color = preColorValue;
        return imagePointBean;
    }

    /**
     * y is split high byte first, so 300 gives y1 1 and y2 44. rowType travels on as the cap on
     * how many pixels are encoded.
     */
    private static List<Byte> dealRowBtPostData(int y, int yNum, ImagePointBean blackPointLine, int rowType) {
        List<BitmapEncoder.Pixel> xCoords = blackPointLine.blackData;
        List<BitmapEncoder.Pixel> allCoords = blackPointLine.allData;
        byte y1 = (byte) (y / 256);
        byte y2 = (byte) (y % 256);
        if (blackPointLine.colorNumber == 1) {//整行只有一种颜色 按空行处理
            return generateBlankLineData(yNum, y1, y2, blackPointLine.color);
        } else {
            return generateCoordinateData(allCoords, yNum, y1, y2, rowType);
        }
    }

    /**
     * 生成空行
     *
     * @param yNum  连续空行行数
     * @param y1    Y轴高8位
     * @param y2    Y轴低8位
     * @param color 颜色下标
     * @return 指令集合
     */
    public static List<Byte> generateBlankLineData(int yNum, byte y1, byte y2, int color) {
        // Always 13 bytes: two 0x55, then 0x8D, a fixed length of 0 and 5 covering the five body
        // bytes from 0x84 to the colour, a checksum that XORs every byte from 0x8D through the
        // colour, and two 0xAA.
        List<Byte> lineDatas = new ArrayList<>();
        lineDatas.add((byte) 0x55);
        lineDatas.add((byte) 0x55);
        lineDatas.add((byte) 0x8D);
        lineDatas.add((byte) 0);
        lineDatas.add((byte) 5);
        lineDatas.add((byte) 0x84);
        lineDatas.add(y1);
        lineDatas.add(y2);
        lineDatas.add((byte) yNum);
        lineDatas.add((byte) (color));
        lineDatas.add((byte) (0x8D ^ 0 ^ 5 ^ 0x84 ^ y1 ^ y2 ^ yNum ^ (byte) (color)));
        lineDatas.add((byte) 0xAA);
        lineDatas.add((byte) 0xAA);
        return lineDatas;
    }

    /**
     * 生成一行的点位数据指令
     *
     * @param blackPixel 当前要获取点位数据的行号的所有点数据
     * @param arrLen     最多取的点数
     * @return 指令集合
     */
    private static List<Byte> generateCoordinateData(List<BitmapEncoder.Pixel> blackPixel, int yNum, byte y1, byte y2, int arrLen) {
        // An empty result (no pixels, or arrLen 0) leaves nothing to compress, and
        // filterAndRecordRepeats then throws IllegalArgumentException.
        byte[] pointByData = getPointByData(blackPixel, arrLen);

        // Pads with zeros to a multiple of 8, so 13 values become 16, so pointsToBytes never drops
        // a last odd value.
        if((pointByData.length % 8) != 0) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(pointByData.length + (8 - (pointByData.length%8)));
            byteBuffer.put(pointByData);

            for(int endCount = 0;endCount < 8 - (pointByData.length%8);endCount ++) {
                byteBuffer.put((byte)0x00);
            }
            pointByData = byteBuffer.array();
        }

        byte[] pointData = pointsToBytes(pointByData); //两个点合并为一个字节
        byte[][] postData = filterAndRecordRepeats(pointData); //byte数组 0-相同点位统计  1-原始点位数据(去除相同点位数据)
        byte[] pointStamistData = postData[0];
        byte[] blackData = postData[1];
        // Five fixed bytes (0x86, y1, y2, yNum, table size) plus the table and the data: a 10-byte
        // table and 30 data bytes give 45, written as h 0 and l 45.
        int dataLen = pointStamistData.length + 5 + blackData.length;
        List<Byte> lineDatas = new ArrayList<>();
        lineDatas.add((byte) 0x55);
        lineDatas.add((byte) 0x55);
        lineDatas.add((byte) 0x8D);
        byte h = (byte) (dataLen / 256);
        byte l = (byte) (dataLen % 256);
        lineDatas.add(h);
        lineDatas.add(l);
        lineDatas.add((byte) 0x86);
        lineDatas.add(y1);
        lineDatas.add(y2);
        lineDatas.add((byte) (yNum));//循环次数
        // Byte length of the repeat table, two bytes per run.
        lineDatas.add((byte) postData[0].length);
        // The checksum goes on to cover the table and the data below, so it XORs every byte from
        // 0x8D to the end of the data.
        byte temp0 = (byte) (0x8D ^ h ^ l ^ (byte) 0x86 ^ y1 ^ y2 ^ yNum ^ (byte) postData[0].length);
        for (int k = 0; k < pointStamistData.length; k++) {
            lineDatas.add(pointStamistData[k]);
            temp0 = (byte) (temp0 ^ pointStamistData[k]);
        }
        for (int k = 0; k < blackData.length; k++) {
            lineDatas.add(blackData[k]);
            temp0 = (byte) (temp0 ^ blackData[k]);
        }
        lineDatas.add(temp0);
        lineDatas.add((byte) 0xAA);
        lineDatas.add((byte) 0xAA);
        return lineDatas;
    }

    public static byte[] getPointByData(List<BitmapEncoder.Pixel> list, int arrLen) {
        // Takes the first min(size, arrLen) values in order, cutting the row on the right when
        // arrLen is the smaller.
        int length = Math.min(list.size(), arrLen);
        byte[] pointData = new byte[length];
        for (int i = 0; i < pointData.length; i++) {
            pointData[i] = (byte) list.get(i).value;
        }
        return pointData;
    }

    // 每两个点的低4位合并为一个字节
    private static byte[] pointsToBytes(byte[] points) {
        if (points != null) {
            int dataLen = points.length;
            // An odd last value would be dropped; the padded input here always has an even count.
            byte[] bytesData = new byte[dataLen / 2];
            for (int i = 0; i < bytesData.length; i++) {
                bytesData[i] = mergeNibbles(points[i * 2], points[i * 2 + 1]);
            }
            return bytesData;
        }
        return null;
    }

    /**
     * A grey pixel (r, g, b equal) keeps the low 4 bits of r, so 0x3C gives 0x0C; any coloured
     * pixel gives 0x0F.
     */
    public static byte getPointColor(byte r, byte g, byte b) {
        byte color = r;
        if ((r == g) && (g == b)) {
            color = (byte) (color & 0x0F);
        } else {
            color = 0x0f;
        }
        return color;
    }

    // 黑白调转 0 调 15  15 调 0
    public static byte hexToInverted(byte hexValue) {
        // Only the low 4 bits survive: 0 becomes 15, 3 becomes 12, and 16 becomes 15.
        return (byte) ((15 - hexValue) & 0xf);
    }

    public static byte mergeNibbles(int nibble1, int nibble2) {
        // Shift binds tighter than & and |, so this is (nibble1 << 4) | (nibble2 & 0x0F): 0x0A and
        // 0x03 give 0xA3.
        return (byte) (nibble1 << 4 | nibble2 & 0x0F);
    }

    /**
     * 过滤并记录连续重复次数大于等于4的字节
     *
     * @param inputBytes 原始字节或经过压缩的点位数据
     * @return 第一个数组：每个重复段两字节（重复次数及位置高位标志、位置低八位） 第二个数组：去除重复后的数据
     */
    public static byte[][] filterAndRecordRepeats(byte[] inputBytes) {
        if (inputBytes == null || inputBytes.length == 0) {
            throw new IllegalArgumentException("Byte array cannot be null or empty");
        }

        List<RepeatInfo> repeatInfos = new ArrayList<>();
        List<Byte> outputBytes = new ArrayList<>();

        int currentPosition = 0;
        int currentCount = 1;
        byte currentByte = inputBytes[currentPosition];

        // Runs to i == length so the last run is flushed. Runs stop at 127 so the count fits in 7
        // bits: 130 equal bytes become a run of 127 plus three bytes copied as they are.
        for (int i = 1; i <= inputBytes.length; i++) {
            if ((i < inputBytes.length) && (inputBytes[i] == currentByte) && (currentCount < 127)) {
                currentCount++;
            } else {
                if (currentCount >= 4) {
                    // position is the output index of the one kept byte: input 7 7 7 7 7 1 2 gives
                    // output 7 1 2 and a run with position 0 and count 5.
                    RepeatInfo repeatInfo = new RepeatInfo(outputBytes.size(), currentByte, currentCount);
                    repeatInfos.add(repeatInfo);
                    outputBytes.add(inputBytes[i - 1]);
                }
                if (currentCount < 4) {
                    for (int index = i - currentCount; index < i; index++) {
                        outputBytes.add(inputBytes[index]);
                    }
                }
                if (i < inputBytes.length) {
                    currentPosition = i;
                    currentByte = inputBytes[currentPosition];
                    currentCount = 1;
                }
            }
        }

        byte[] dataBytes = new byte[outputBytes.size()];
        for (int i = 0; i < outputBytes.size(); i++) {
            dataBytes[i] = outputBytes.get(i);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (int i = 0; i < repeatInfos.size(); i++) {
            StringBuilder firstBuilder = new StringBuilder("00000000");
            RepeatInfo repeatInfo = repeatInfos.get(i);
            String binaryString = Integer.toBinaryString(repeatInfo.repeatCount);
            // Puts the count's bits just before the last character, shifting the count left by
            // one: 5 (101) becomes 00001010.
            firstBuilder.replace(firstBuilder.length() - (binaryString.length() + 1), firstBuilder.length() - (binaryString.length() + 1) + binaryString.length(), binaryString);
            byte highPosition = (byte) (repeatInfo.position / 256);
            byte lowPosition = (byte) (repeatInfo.position % 256);
            // The low bit flags a position of 256 or more, since the second byte holds only the
            // position's low 8 bits.
            if (highPosition >= 1) {
                firstBuilder.replace(7, 8, "1");
            }
            baos.write((byte) Integer.parseInt(firstBuilder.toString(), 2));
            baos.write(lowPosition);
        }

        byte[] resultBytes = null;
        try {
            // With no runs, the first array is empty but not null.
            resultBytes = baos.toByteArray();
            baos.close();
        } catch (IOException e) {
        }
        return new byte[][]{resultBytes, dataBytes};
    }

    /**
     * A collapsed run: the output index of its kept byte, that byte, and how many input bytes it
     * replaced.
     */
    public static class RepeatInfo {
        public int position;// 按字节存储
        public byte byteValue;
        public int repeatCount;

        public RepeatInfo(int position, byte byteValue, int repeatCount) {
            this.position = position;
            this.byteValue = byteValue;
            this.repeatCount = repeatCount;
        }

        @Override
        public String toString() {
            return "RepeatInfo{" +
                    "position=" + position +
                    ", byteValue=" + byteValue +
                    ", repeatCount=" + repeatCount +
                    '}';
        }
    }
}
