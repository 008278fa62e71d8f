/*
 * Turns a row-major pixel buffer, one byte per pixel, into printer packets, each framed as 0x55
 * 0x55 0x8a, length, body, XOR checksum and 0xaa 0xaa. getPacketData walks the rows, merges each
 * run of identical adjacent rows into one packet that carries the run length, and closes a group
 * every colorNum rows; generatePageData passes those groups to
 * BitmapEncoder.buildCompressedResult. Each emitted row is first split by getGrayPointLine into
 * value-0, value-1 and other pixels, and dealRowBtPostData uses those counts to pick a blank,
 * coordinate, bitmap or mixed packet. The static group size is shared by all calls and is
 * overwritten by every getPacketData call.
 */
package com.melbebex.www.jcprintersdk.util;

import com.melbebex.www.jcprintersdk.BitmapEncoder;
import com.melbebex.www.jcprintersdk.BitmapEncoder.Pixel;
import com.melbebex.www.jcprintersdk.PageData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class BitmapMoreColorUtil {
    //分组行数，每组首行给一个坐标
    private static int CHECK_FOR_200 = 200;

    /**
     * rowCount is the height passed in, not the trimmed height getPacketData uses when invert is
     * true; bytesPerRow equals width because each pixel takes one byte.
     */
    public static PageData generatePageData(byte pixelData[], int width, int height, int colorNum, int model, boolean invert) {
        List<List<List<Byte>>> listByRow = getPacketData(pixelData, width, height, colorNum, model, invert);
        PageData pageData = BitmapEncoder.buildCompressedResult(listByRow);
        pageData.rowCount = height;
        pageData.bytesPerRow = width;
        return pageData;
    }

    public static List<List<List<Byte>>> getPacketData(byte pixelData[], int width, int height, int colorNum, int model, boolean invert) {
        // After this, current % CHECK_FOR_200 == colorNum - 1 marks the last row of each group.
        CHECK_FOR_200 = colorNum;
        byte[] validData = pixelData;
        // Blank rows are cut from the bottom first and then from the top, and height drops by both
        // counts, so packet row numbers start at the first non-blank row: height 10 with 2 blank
        // rows on top and 1 at the bottom leaves 7 rows, and row 0 is old row 2.
        if (invert) {
            //去掉底部空行
            int trailingBlankLines = BitmapEncoder.countTrailingBlankLines(validData, width);
            if (trailingBlankLines > 0) {
                // Copying only the first length bytes drops the width * trailingBlankLines bytes
                // at the end.
                validData = new byte[validData.length - width * trailingBlankLines];
                System.arraycopy(pixelData, 0, validData, 0, validData.length);
            }
            //去掉顶部空行
            int leadingBlankLines = BitmapEncoder.countLeadingBlankLines(validData, width);
            if (leadingBlankLines > 0) {
                byte[] data = new byte[validData.length - width * leadingBlankLines];
                System.arraycopy(validData, width * leadingBlankLines, data, 0, data.length);
                validData = data;
            }
            height = height - leadingBlankLines - trailingBlankLines;
        }
        // Holds the length of the run of identical rows that ends at the previous row; such a run
        // is emitted as (start, count) with start = current - count.
        int consecutiveCount = 1; //连续相同行计数器
        byte[] prevRow = new byte[width]; //存上一行的像素
        List<List<Byte>> packetRows = new ArrayList<>();
        List<List<List<Byte>>> groups = new ArrayList<>();

        // Example with colorNum 200 and rows A,A,B,B,B: row 1 matches, so the count becomes 2; row
        // 2 differs, so (0,2) is emitted and the count resets to 1; row 3 matches, giving 2; row 4
        // matches and is the last row, so the count becomes 3 and (2,3) is emitted, closing the
        // group.
        for (int current = 0; current < height; current++) {
            byte[] currentRow = new byte[width];
            boolean isLast = false;//分组末尾行或绝对末尾行
            if (current % CHECK_FOR_200 == colorNum - 1 || current == height - 1) {
                isLast = true;
            }
            System.arraycopy(validData, current * width, currentRow, 0, width);

            // Row 0 only seeds prevRow and the initial count of 1; it is emitted later as the
            // start of the first run.
            if (current != 0) {
                if (current % CHECK_FOR_200 != 0) { //行号非分组首行时，与上一行比较
                    if (BitmapEncoder.bytesEqual(width, prevRow, currentRow)) { //与上一行相同时(排除第一行)
                        if (isLast) {//末尾行
                            consecutiveCount++;
                            // The count already includes the current row, so the run starts count
                            // - 1 rows back.
                            int v = current - (consecutiveCount - 1);
                            List<List<Pixel>> points = getGrayPointLine(validData, width, v, model);
                            List<Byte> bytes = dealRowBtPostData(v, consecutiveCount, points, model);
                            packetRows.add(bytes);
                            groups.add(packetRows);
                            //清空上次存储的打印数据坐标
                            packetRows = new ArrayList<>();
                            consecutiveCount = 0;//对于末尾行，将始终放入新组，消除已积攒的坐标点,不再累加
                        } else {
                            if (consecutiveCount >= 255) {//单条数据长度不能超过255
                                // Flushes the 255 rows before the current one so that n fits in
                                // one byte; the current row then restarts the count at 1.
                                int v = current - consecutiveCount;
                                List<List<Pixel>> points = getGrayPointLine(validData, width, v, model);
                                List<Byte> bytes = dealRowBtPostData(v, consecutiveCount, points, model);
                                packetRows.add(bytes);
                                consecutiveCount = 0;
                            }
                            consecutiveCount++;
                        }
                    } else { //若与上一行不同
                        if (isLast) {//在末尾行
                            // The pending run is flushed, and the current row is sent alone with n
                            // = 1 because the group ends here.
                            int v = current - consecutiveCount;
                            List<List<Pixel>> points = getGrayPointLine(validData, width, v, model);
                            List<Pixel> greyPoint = points.get(0);
                            List<Byte> bytes = dealRowBtPostData(v, consecutiveCount, points, model);
                            packetRows.add(bytes);
                            bytes = dealRowBtPostData(current, 1, getGrayPointLine(validData, width, current, model), model);
                            packetRows.add(bytes);
                            groups.add(packetRows);
                            packetRows = new ArrayList<>();
                            consecutiveCount = 0;
                        } else {
                            // The pending run ends at the previous row; the current row starts a
                            // new run of 1.
                            int v = current - consecutiveCount;
                            List<List<Pixel>> points = getGrayPointLine(validData, width, v, model);
                            List<Byte> bytes = dealRowBtPostData(v, consecutiveCount, points, model);
                            packetRows.add(bytes);
                            consecutiveCount = 1;
                        }

                    }

                } else {
                    // A group's first row is never compared with prevRow, because the previous
                    // group was closed at its last row; a fresh run begins here.
                    consecutiveCount = 1;
                    if (current == (height - 1)) { //处理绝对末尾行数据
                        List<List<Pixel>> points = getGrayPointLine(validData, width, current, model);
                        List<Byte> bytes = dealRowBtPostData(current, 1, points, model);
                        packetRows.add(bytes);
                        groups.add(packetRows);
                        packetRows = new ArrayList<>();
                        consecutiveCount = 0;
                    }
                }
            }
            // prevRow is updated even at group starts, so the second row of a group is compared
            // with the first.
            prevRow = currentRow;
        }
        return groups;
    }

    /**
     * Builds one packet for a given row and run length outside the grouping loop, unboxing the
     * byte list into CompressedLine.data.
     */
    public static PageData.CompressedLine getLineData(byte pixelData[], int width, int lineNum, int consecutiveCount, int model) {
        List<List<Pixel>> points = getGrayPointLine(pixelData, width, lineNum, model);
        List<Pixel> greyPoint = points.get(0);
        List<Byte> bytes = dealRowBtPostData(lineNum, consecutiveCount, points, model);
        PageData.CompressedLine compressedLine = new PageData.CompressedLine();
        byte[] data = new byte[bytes.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = bytes.get(i);
        }
        compressedLine.row = lineNum;
        compressedLine.data = data;
        return compressedLine;
    }


    //获取打印区域数据
    public static List<List<Pixel>> getGrayPointLine(byte pixelData[], int validWidth, int rowIndex, int model) {
        // The returned list is ordered as value-0 pixels, every pixel, and value-1 pixels;
        // dealRowBtPostData and getPointPositionByData read it by index 0, 1 and 2.
        List<Pixel> grayPoint = new ArrayList<>();//灰度点
        List<Pixel> printPoint = new ArrayList<>();//打印点 如果未打印数据量太大,直接发送打印数据
        List<Pixel> allPoint = new ArrayList<>();//所有点
        List<List<Pixel>> points = new ArrayList<>();
        byte currentRow[] = new byte[validWidth];
        System.arraycopy(pixelData, rowIndex * validWidth, currentRow, 0, validWidth);
        for (int i = 0; i < validWidth; i++) {
            Pixel myPixel;
            if (currentRow[i] == 0) {//打印点
                myPixel = new Pixel(i, 0);
                grayPoint.add(myPixel);
            } else if (currentRow[i] == 1) {//白点
                myPixel = new Pixel(i, 1);
                printPoint.add(myPixel);
            } else {//未打印点
                // Any byte other than 0 or 1 gets value -1 and appears only in the list of all
                // pixels.
                myPixel = new Pixel(i, -1);
            }
            allPoint.add(myPixel);
        }
        points.add(grayPoint);
        points.add(allPoint);
        points.add(printPoint);
        return points;
    }

    /**
     * 格式化位图数据
     *
     * @param rowIndex   当前行号
     * @param n          data_n的数值
     * @param point_gray 显示点数据
     */
    private static List<Byte> dealRowBtPostData(int rowIndex, int n, List<List<Pixel>> point_gray, int model) {
        List<Pixel> grayPoint = point_gray.get(0);
        List<Pixel> printPoint = point_gray.get(2);
        // The row number is sent as two bytes: row 300 becomes 1 and 44.
        byte rowFirst = (byte) (rowIndex / 256);
        byte rowSecond = (byte) (rowIndex % 256);
        // Neither list has points, so every pixel is -1; both lists have points, so the mixed
        // packet is used; otherwise only one of the two kinds is present and a coordinate packet
        // is built.
        if (grayPoint.size() == 0 && printPoint.size() == 0) {//空行数据
            return generateBlankLineData(n, rowFirst, rowSecond, 0);
        } else if (grayPoint.size() != 0 && printPoint.size() != 0) {//混合数据
            return generateDataPatternData(point_gray, n, rowFirst, rowSecond, model);
        } else {
            List<Pixel> myPoints = grayPoint.size() != 0 ? grayPoint : printPoint;
            List<Pixel> allPoints = point_gray.get(1);
            // data_m is 2 when the row has value-0 pixels and 1 when it has value-1 pixels.
            int data_m = grayPoint.size() != 0 ? 2 : 1;
            return generateCoordinateData(myPoints, allPoints, n, rowFirst, rowSecond, model, data_m);
        }
    }

    /**
     * Builds a 12-byte packet. len 5 counts the mode, 0x84, the two row bytes and n. The checksum
     * XORs the bytes from 0x8a through n and leaves out the 0x55 header and the 0xaa trailer.
     */
    public static List<Byte> generateBlankLineData(int n, byte rowFirst, byte rowSecond, int model) {
        List<Byte> listByte = new ArrayList<>();
        listByte.add((byte) 0x55);
        listByte.add((byte) 0x55);
        listByte.add((byte) 0x8a);
        listByte.add((byte) 5); //len
        listByte.add((byte) model); //mode
        listByte.add((byte) 0x84); //data_m
        listByte.add((byte) rowFirst); //data_row1
        listByte.add((byte) rowSecond); //data_row2
        listByte.add((byte) n); //data_n
        byte isCheck = (byte) (0x8a ^ 0x05 ^ model ^ 0x84 ^ rowFirst ^ rowSecond ^ n);
        listByte.add(isCheck); //异或和
        listByte.add((byte) 0xaa); //id
        listByte.add((byte) 0xaa); //id
        return listByte;
    }

    /**
     * 坐标包
     *
     * @param points    坐标点集合
     * @param allPoints 所有点集合
     * @param n         n位
     * @param rowFirst  行号高位
     * @param rowSecond 行号低位
     * @param model     打印模式
     * @param data_m    可打印/不可打印点
     */
    private static List<Byte> generateCoordinateData(List<Pixel> points, List<Pixel> allPoints, int n, byte rowFirst, byte rowSecond, int model, int data_m) {
        // For at most 6 points, the packet carries their bytes from BitmapEncoder.toHexBytes. len
        // counts those bytes plus the five fields from data_m through n.
        if (points.size() <= 6) { //坐标数小于等于6 , 发送坐标数据
            byte[] byteCoordinate = BitmapEncoder.toHexBytes(points, model); //坐标点数据
            int len = byteCoordinate.length + 5; //长度
            List<Byte> listByte = new ArrayList<>();
            listByte.add((byte) 0x55);
            listByte.add((byte) 0x55);
            listByte.add((byte) 0x8a);
            listByte.add((byte) len); //len
            listByte.add((byte) data_m); //mode
            listByte.add((byte) 0x83); //data_m
            listByte.add((byte) rowFirst); //data_row1
            listByte.add((byte) rowSecond); //data_row2
            listByte.add((byte) n); //data_n
            // The checksum begins over the fixed fields and then folds in each coordinate byte as
            // it is appended.
            byte isCheck = (byte) (len ^ 0x8a ^ data_m ^ 0x83 ^ rowFirst ^ rowSecond ^ n);
            for (byte d : byteCoordinate) {
                listByte.add(d); //data x,y
                isCheck ^= d;
            }
            listByte.add((byte) isCheck); //异或和
            listByte.add((byte) 0xaa); //id
            listByte.add((byte) 0xaa); //id
            return listByte;
        } else if (points.size() == allPoints.size()) { //空行数据,点的数量等于总坐标的数量
            return generateBlankLineData(n, rowFirst, rowSecond, data_m);
        } else {
            // getPointByData receives model as its length cap and data_m as its selector. With
            // data_m 2, value-0 pixels become 1; otherwise value-1 pixels do.
            byte[] iPointByData = getPointByData(allPoints, model, data_m);
            if (iPointByData.length % 8 != 0) { // 长度不满足8的整数倍 补0
                // A 13-byte result gets 3 zero bytes, giving 16.
                int hang = 8 - iPointByData.length % 8;
                ByteBuffer bf = ByteBuffer.allocate(iPointByData.length + hang);
                bf.put(iPointByData);
                for (int x = 0; x < hang; x++) {
                    bf.put((byte) 0);
                }
                iPointByData = bf.array();
            }
            List<Integer> list_position = ByteUtil.getString(iPointByData); //坐标点数据
            // len is the number of entries from ByteUtil.getString plus 5. The (byte) cast keeps
            // only the low 8 bits of len, and each entry adds byte 3 of its int2ByteArray form.
            int len = list_position.size() + 5; //长度
            List<Byte> listByteCoordinate = new ArrayList<>();
            listByteCoordinate.add((byte) 0x55);
            listByteCoordinate.add((byte) 0x55);
            listByteCoordinate.add((byte) 0x8a);
            listByteCoordinate.add((byte) len); //len
            listByteCoordinate.add((byte) data_m); //mode
            listByteCoordinate.add((byte) 0x85); //data_m
            listByteCoordinate.add((byte) rowFirst); //data_row1
            listByteCoordinate.add((byte) rowSecond); //data_row2
            listByteCoordinate.add((byte) n); //data_n
            byte isCheck = (byte) (len ^ 0x8a ^ data_m ^ 0x85 ^ rowFirst ^ rowSecond ^ n);
            for (int x = 0; x < list_position.size(); x++) {
                listByteCoordinate.add(ByteUtil.int2ByteArray(list_position.get(x))[3]); //data x,y
                isCheck ^= (ByteUtil.int2ByteArray(list_position.get(x)))[3];
            }
            listByteCoordinate.add((byte) isCheck); //异或和
            listByteCoordinate.add((byte) 0xaa); //id
            listByteCoordinate.add((byte) 0xaa); //id
            return listByteCoordinate;
        }
    }

    /**
     * 混合包
     *
     * @param point_gray 混合点数据
     * @param n          n位
     * @param rowFirst   行号高位
     * @param rowSecond  行号低位
     * @param model      打印模式
     */
    private static List<Byte> generateDataPatternData(List<List<Pixel>> point_gray, int n, byte rowFirst, byte rowSecond, int model) {
        // Unlike the other packets there is no sub-command byte after the mode byte, which is
        // fixed at 3, so len counts the entries plus 4.
        byte[] iPointByData = getPointPositionByData(point_gray, model);
        List<Integer> list_position = ByteUtil.getString(iPointByData); //坐标点数据
        int len = list_position.size() + 4; //长度
        List<Byte> listByteCoordinate = new ArrayList<>();
        listByteCoordinate.add((byte) 0x55);
        listByteCoordinate.add((byte) 0x55);
        listByteCoordinate.add((byte) 0x8a);
        listByteCoordinate.add((byte) len); //len
        listByteCoordinate.add((byte) 3); //mode
        listByteCoordinate.add((byte) rowFirst); //data_row1
        listByteCoordinate.add((byte) rowSecond); //data_row2
        listByteCoordinate.add((byte) n); //data_n
        byte isCheck = (byte) (len ^ 0x8a ^ 3 ^ rowFirst ^ rowSecond ^ n);
        for (int x = 0; x < list_position.size(); x++) {
            listByteCoordinate.add(ByteUtil.int2ByteArray(list_position.get(x))[3]); //data x,y
            isCheck ^= (ByteUtil.int2ByteArray(list_position.get(x)))[3];
        }
        listByteCoordinate.add((byte) isCheck); //异或和
        listByteCoordinate.add((byte) 0xaa); //id
        listByteCoordinate.add((byte) 0xaa); //id
        return listByteCoordinate;
    }


    //混合包处理 获取打印数据
    public static byte[] getPointPositionByData(List<List<Pixel>> points, int data_lenthg) {
        // The pixel count is capped by data_lenthg and rounded up to a multiple of 8, so a cap of
        // 13 becomes 16.
        int length = Math.min(points.get(1).size(), data_lenthg);
        if (length % 8 != 0) {
            int hang = 8 - length % 8;
            length += hang;
        }
        // str holds one presence flag per pixel. isZero holds the 0/1 values of the current
        // 8-pixel group.
        byte[] str = new byte[length], isZero = new byte[8];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ByteArrayOutputStream baos0 = new ByteArrayOutputStream();
        List<Pixel> point = points.get(1);
        int index = 0;
        StringBuilder zeroStr = new StringBuilder();
        try {
            for (int i = 0; i < length; i++) {
                if (i < point.size()) { //未超出打印宽度
                    byte num = 0;
                    // A -1 pixel is flagged 0. A pixel of value 0 or 1 is flagged 1, and its value
                    // goes into isZero.
                    if (point.get(i).value == -1) {
                        num = 0;
                        str[i] = num;
                        zeroStr.append("0");
                    } else {
                        num = 1;
                        str[i] = num;
                        zeroStr.append("1");
                        isZero[index] = (byte) ((point.get(i).value == 0) ? 0 : 1);
                    }
                    // index advances for every in-range pixel, so each isZero slot matches the
                    // pixel's position in its group, and slots for -1 pixels stay 0.
                    index++;
                } else { //超出打印宽度，补数据
                    str[i] = 0;
                    zeroStr.append("0");
                    // Padding slots past the row width count toward the last group. That group's
                    // values are written once it reaches 8 flags, unless all 8 are 0.
                    if (zeroStr.length() == 8 && !zeroStr.toString().equals("00000000")) {
                        baos0.write(isZero);
                    }
                    continue;
                }
                // Example: values 0,1,-1,-1,-1,-1,-1,-1 give flags 11000000, so the octet
                // 0,1,0,0,0,0,0,0 is appended. A group with all flags 0 adds nothing.
                if (zeroStr.length() == 8 || i == str.length - 1) {
                    if (!zeroStr.toString().equals("00000000")) {
                        zeroStr = new StringBuilder();
                        baos0.write(isZero);
                    }
                    isZero = new byte[8];
                    index = 0;
                    zeroStr = new StringBuilder();
                }

            }
            // The output is every presence flag, followed by one value octet for each group that
            // has a flag set.
            baos.write(str);
            baos.write(baos0.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    /**
     * @param points     坐标点集合
     * @param data_lenthg 打印宽度
     */
    public static byte[] getPointByData(List<Pixel> points, int data_lenthg, int model) {
        // Returns one byte per pixel, up to data_lenthg pixels. A pixel is 1 only if its value
        // matches the selector, so -1 pixels are always 0.
        int length = Math.min(points.size(), data_lenthg);
        byte[] str = new byte[length];
        for (int i = 0; i < str.length; i++) {
            int value = 0;
            value = points.get(i).value;
            // A model of 2 selects value-0 pixels; any other model selects value-1 pixels.
            if (model == 2) {
                str[i] = (byte) ((value == 0) ? 1 : 0);
            } else {
                str[i] = (byte) ((value == 1) ? 1 : 0);
            }
        }
        return str;
    }

}
