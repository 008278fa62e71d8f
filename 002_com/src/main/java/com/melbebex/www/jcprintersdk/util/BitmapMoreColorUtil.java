/*
 * Turns a byte-per-pixel row image into printer row commands grouped into packets, where pixel
 * values 0 and 1 are two marked kinds and any other value counts as blank. getPacketData can trim
 * blank rows first, then walks the rows in groups of packageCount and merges runs of identical
 * rows into one command that carries a repeat count. Each emitted row goes through
 * getGrayPointLine, which sorts pixels by value, and then dealRowBtPostData, which picks a
 * blank-line, coordinate, bitmap or mixed form. Every form shares one frame: two leading bytes, a
 * fixed byte, a length byte, the fields, an XOR checksum and two trailing bytes.
 */
package com.melbebex.www.jcprintersdk.util;

import com.melbebex.www.jcprintersdk.BitmapEncoder;
import com.melbebex.www.jcprintersdk.PageData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * @desc: 转换多颜色数据
 */
public class BitmapMoreColorUtil {
    /**
     * getPacketData overwrites this with packageCount on every call, and because it is static all
     * callers of the class share it; it holds the number of rows in each packet.
     */
    private static int CHECK_FOR_200 = 200;

    // 获取打印页数据
    public static PageData generatePageData(byte[] uint8Array,int height,int width,int maxPackageCount,int maxPointCount,boolean trailingRightBlankDiscard) {
        //获取行指令数据
        List<List<List<Byte>>> rowCmdList = getPacketData(uint8Array, height, width,
                maxPackageCount, maxPointCount, trailingRightBlankDiscard);
        PageData pageData = BitmapEncoder.toPrintData(rowCmdList);
        pageData.widthDots = width;
        pageData.heightDots = height;
        return pageData;
    }

    /**
     *
     * @param uint8Array 表示像素灰度的一维数组
     * @param lineLength 每行的字节数
     * @param lineCount 行数
     * @param packageCount 每次打印请求的最大包数
     * @param maxPointCount 每行处理的最大点数
     * @param trailingRightBlankDiscard 是否丢弃首尾空白行
     */
    public static List<List<List<Byte>>> getPacketData(byte[] uint8Array, int lineLength, int lineCount, int packageCount, int maxPointCount,boolean trailingRightBlankDiscard) {
        // packageCount must be positive because rows are grouped by i % packageCount; a zero makes
        // that modulo throw ArithmeticException.
        CHECK_FOR_200 = packageCount;
        byte[] dataStream = uint8Array;

        if(trailingRightBlankDiscard){
            // Trailing rows are cut by copying only the front of the stream. Leading rows are then
            // counted on that shorter stream and dropped by copying from leadingBlankRows *
            // lineLength onward, and lineCount is reduced by both counts.
            int trailingBlankRows = BitmapEncoder.countTrailingBlankRows(dataStream, lineLength);
            if (trailingBlankRows > 0) {
                byte[] tmpDataStream = new byte[dataStream.length - lineLength * trailingBlankRows];
                System.arraycopy(dataStream, 0, tmpDataStream, 0, tmpDataStream.length);
                dataStream = tmpDataStream;
            }

            int leadingBlankRows = BitmapEncoder.countLeadingBlankRows(dataStream, lineLength);
            if (leadingBlankRows > 0) {
                byte[] newStream = new byte[dataStream.length - leadingBlankRows * lineLength];
                System.arraycopy(dataStream, leadingBlankRows * lineLength, newStream, 0, newStream.length);
                dataStream = newStream;
            }
            lineCount = lineCount - leadingBlankRows - trailingBlankRows;
        }

        int cursor = 0;
        List<List<BitmapEncoder.Pixel>> list;
        List<Byte> array;
        List<List<List<Byte>>> packetData = new ArrayList<>();
        List<List<Byte>> tempPacket = new ArrayList<>();
        // sameIndex counts the rows in the pending run of identical rows that ends at the previous
        // row, so i - sameIndex is the first row of that run; tempPacket collects commands until a
        // packet end moves it into packetData.
        int sameIndex = 1;
        byte[] preRow = new byte[lineLength];

        for (int i = 0; i < lineCount; i++) {
            byte[] row = new byte[lineLength];
            // 当前行是否为一包的最后一行
            boolean isPacketEnd = i % CHECK_FOR_200 == packageCount - 1 || i == lineCount - 1;
            System.arraycopy(dataStream, i * lineLength, row, 0, row.length);
            // Row 0 opens the first run with sameIndex 1; only as the last row is it sent alone.
            if (i != 0 || i == lineCount - 1) {
                // A row that starts a new group is never merged with the row before it, so the
                // rows of each packet stay inside its own group.
                if (i % CHECK_FOR_200 != 0) {
                    if (BitmapEncoder.rowsEqual(lineLength, preRow, row)) {
                        if (isPacketEnd) {
                            // Row i joins the pending run, so the run is sent from i - sameIndex
                            // with its count raised by one. E.g. if rows 5 to 7 are equal and row
                            // 7 ends the group, row 5 is sent with count 3.
                            cursor = i - sameIndex;
                            sameIndex += 1;
                            list = getGrayPointLine(dataStream, lineLength, cursor);
                            array = dealRowBtPostData(cursor, sameIndex, list, maxPointCount);
                            tempPacket.add(array);

                            packetData.add(tempPacket);
                            tempPacket = new ArrayList<>();
                            sameIndex = 0;
                        } else {
                            sameIndex += 1;
                        }
                    } else {
                        // A differing row ends the pending run. E.g. if rows 0 to 2 are equal and
                        // row 3 differs, row 0 is sent here with count 3 and row 3 starts a new
                        // run of 1.
                        cursor = i - sameIndex;
                        list = getGrayPointLine(dataStream, lineLength, cursor);
                        array = dealRowBtPostData(cursor, sameIndex, list, maxPointCount);

                        tempPacket.add(array);//一行像素数据指令

                        if (isPacketEnd) {
                            // At a packet end the differing row has no later row to merge with, so
                            // it is sent alone with count 1 right after the run that was just
                            // closed.
                            cursor = i;
                            sameIndex = 1;
                            List<List<BitmapEncoder.Pixel>> grayPointLine2 = getGrayPointLine(dataStream, lineLength, cursor);
                            List<Byte> array2 = dealRowBtPostData(cursor, sameIndex, grayPointLine2, maxPointCount);
                            tempPacket.add(array2);

                            packetData.add(tempPacket);
                            tempPacket = new ArrayList<>();
                            sameIndex = 0;
                        } else {
                            sameIndex = 1;
                        }
                    }
                } else {
                    sameIndex = 1;
                    //最后一行
                    if (i == lineCount - 1) {
                        cursor = i;
                        List<List<BitmapEncoder.Pixel>> grayPointLine2 = getGrayPointLine(dataStream, lineLength, cursor);
                        List<Byte> array2 = dealRowBtPostData(cursor, 1, grayPointLine2, maxPointCount);
                        tempPacket.add(array2);

                        packetData.add(tempPacket);
                        tempPacket = new ArrayList<>();
                        sameIndex = 0;
                    }
                }
            }
            preRow = row;
        }
        return packetData;
    }


    /**
     * Copies row n out of a stream of width bytes per row and returns three lists: index 0 holds
     * the pixels equal to 0, index 1 holds every pixel in order with other values stored as -1,
     * and index 2 holds the pixels equal to 1. E.g. row bytes 0, 5, 1 give [p0], [p0, p1(-1), p2]
     * and [p2].
     */
    public static List<List<BitmapEncoder.Pixel>> getGrayPointLine(byte[] uint8Array,int width,int n) {
        List<BitmapEncoder.Pixel> whiteArr = new ArrayList<>();
        List<BitmapEncoder.Pixel> blankZeroArr = new ArrayList<>();
        List<BitmapEncoder.Pixel> blankOneArr = new ArrayList<>();
        List<List<BitmapEncoder.Pixel>> returnArr = new ArrayList<>(); // 表示正在处理的行数据的数组

        int w = width;

        byte[] subArr = new byte[w];

        System.arraycopy(uint8Array, w * n, subArr, 0, subArr.length);

        for (int j = 0; j < w; j++) {

            BitmapEncoder.Pixel pixel;
            if (subArr[j] == 0) {
                pixel = new BitmapEncoder.Pixel(j, 0);
                blankZeroArr.add(pixel);
            } else if (subArr[j] == 1) {
                pixel = new BitmapEncoder.Pixel(j, 1);
                blankOneArr.add(pixel);
            } else {
                pixel = new BitmapEncoder.Pixel(j, -1);
            }
            whiteArr.add(pixel);
        }

        returnArr.add(blankZeroArr);
        returnArr.add(whiteArr);
        returnArr.add(blankOneArr);

        return returnArr;
    }

    /**
     * 转换行指令数据
     * @param rowNum 起始行数
     * @param rowSpan 行距
     * @param rowDataList 灰度点集合
     * @param maxPointCount 每行处理的最大点数
     */
    private static List<Byte> dealRowBtPostData(int rowNum, int rowSpan, List<List<BitmapEncoder.Pixel>> rowDataList,int maxPointCount){
        List<BitmapEncoder.Pixel> blankZeroArr = rowDataList.get(0);
        List<BitmapEncoder.Pixel> blankOneArr = rowDataList.get(2);

        // The start row is split into a high byte and a low byte, e.g. row 300 gives 1 and 44; the
        // row number must stay below 65536 for the high byte to hold it.
        byte rowNumUInt16 = (byte) (rowNum / 256);
        byte rowNumUInt16_one = (byte) (rowNum % 256);

        // A row with neither value goes out as a blank line with color 0, and a row with both
        // values goes out in the mixed form with color 3. A row with only one value goes through
        // generateCoordinateData, with color 2 for zeros or color 1 for ones.
        int uInt5;
        /**
         blankZeroArr = 无色区
         blankOneArr = 有色区
         */
        if (blankZeroArr.size() == 0 && blankOneArr.size() == 0) {
            //仅仅空白行
            return generateBlankLineData(rowSpan,rowNumUInt16,rowNumUInt16_one,0);

        } else if (blankZeroArr.size() != 0 && blankOneArr.size() != 0) {
            //黑色和颜色混合
            return generateDataPatternData(rowDataList, rowSpan, rowNumUInt16, rowNumUInt16_one,maxPointCount);

        } else {
            //空白或数据
            List<BitmapEncoder.Pixel> data;
            if (blankZeroArr.size() != 0) {
                data = blankZeroArr;
                uInt5 = 2;
            } else {
                data = blankOneArr;
                uInt5 = 1;
            }

            // Index 1 holds every pixel. The coordinate path uses it to spot a row that is
            // entirely one value, and the bitmap path uses it to mark positions.
            List<BitmapEncoder.Pixel> tempGrayPointArr = rowDataList.get(1);

            // 坐标数据
            return generateCoordinateData(data, tempGrayPointArr, rowSpan, rowNumUInt16, rowNumUInt16_one,maxPointCount, uInt5);
        }
    }

    /**
     * 空白行数据
     */
    public static List<Byte> generateBlankLineData(int rowSpan,byte rowNumUInt16,byte rowNumUInt16_one,int color){
        // The length byte counts the five bytes from the color byte through rowSpan; the same rule
        // gives arrData.length + 5 and imagePosList.size() + 4 in the other forms.
        int length = 1;
        List<Byte> returnArr = new ArrayList<>();

        byte uInt2 = (byte) (85), uInt2_2 = (byte) (85);
        byte uInt4 = (byte) (-118);

        byte uInt5 = (byte) color;
        byte uInt6;
        byte uInt9 = (byte) 170, uInt10 = (byte) 170;

        //仅仅空白行
        byte uInt3 = (byte) (4 + length);
        byte uInt7 = (byte) (-124);
        // rowSpan must fit in one byte; a run of 256 rows would wrap to 0.
        uInt6 = (byte) rowSpan;

        // The checksum XORs every byte between the two leading bytes and the checksum itself. The
        // bytes are sign-extended as ints, but the cast to byte keeps only the low 8 bits, so the
        // result matches an unsigned XOR.
        int uInt8 = uInt3 ^ uInt4 ^ uInt5 ^ uInt7 ^ rowNumUInt16 ^ rowNumUInt16_one ^ uInt6;
        byte uInt8Byte = (byte) uInt8;
        returnArr.add(uInt2);
        returnArr.add(uInt2_2);
        returnArr.add(uInt4);
        returnArr.add(uInt3);

        returnArr.add(uInt5);
        returnArr.add(uInt7);

        returnArr.add(rowNumUInt16);
        returnArr.add(rowNumUInt16_one);
        returnArr.add(uInt6);

        returnArr.add(uInt8Byte);
        returnArr.add(uInt9);
        returnArr.add(uInt10);

        return returnArr;
    }
    /**
     * 坐标数据
     */
    private static List<Byte> generateCoordinateData(List<BitmapEncoder.Pixel> data, List<BitmapEncoder.Pixel> tempGrayPointArr,int rowSpan, byte rowNumUInt16,byte rowNumUInt16_one, int maxPointCount, int uInt5){
        int coordinateDataByteLength;
        List<Byte> returnArr2 = new ArrayList<>();

        byte uint4 = (byte) 138;
        byte uint5 = (byte) uInt5;
        byte uint10 = (byte) rowSpan;
        byte uint11 = (byte) 85;
        byte uint13 = (byte) 170;

        byte[] coordinateData;
        // Up to six marked pixels are sent as their positions through BitmapEncoder.toIndexBytes;
        // more than six switch to a full-row bitmap.
        if (data.size() <= 6) {// 坐标指令
            coordinateData = BitmapEncoder.toIndexBytes(data, maxPointCount);
            byte[] arrData = coordinateData;
            coordinateDataByteLength = arrData.length + 5;
            byte uInt3 = (byte) coordinateDataByteLength;
            byte uInt7 = (byte) (-125);// 坐标

            int sumUint12 = coordinateDataByteLength ^ uint4 ^ uint5 ^ uInt7 ^ rowNumUInt16 ^ rowNumUInt16_one ^ rowSpan;

            returnArr2.add(uint11);
            returnArr2.add(uint11);
            returnArr2.add(uint4);
            returnArr2.add(uInt3);
            returnArr2.add(uint5);
            returnArr2.add(uInt7);
            returnArr2.add(rowNumUInt16);
            returnArr2.add(rowNumUInt16_one);
            returnArr2.add(uint10);

            for (byte b : arrData) {
                returnArr2.add(b);
                sumUint12 = sumUint12 ^ b;
            }

            returnArr2.add((byte) sumUint12);
            returnArr2.add(uint13);
            returnArr2.add(uint13);
            return returnArr2;
        } else {   //图片指令
            // Every pixel in the row has the marked value, so the row is sent as a blank line that
            // carries this color instead of as a bitmap.
            if (data.size() == tempGrayPointArr.size()) { // 此时rowArray为空白行
                return generateBlankLineData(rowSpan,rowNumUInt16,rowNumUInt16_one,uInt5);
            }
            List<Integer> imagePosList;

            // Gives one byte per pixel, set to 1 where the pixel has the marked value, capped at
            // maxPointCount.
            coordinateData = getPointByData(tempGrayPointArr, maxPointCount, uInt5);
            if (coordinateData.length % 8 != 0) {
                // Zeros pad the bitmap to a multiple of 8, e.g. 100 points get 4 more to make 104.
                int needLen = 8 - (coordinateData.length % 8);

                ByteBuffer b = ByteBuffer.allocate(coordinateData.length + needLen);
                b.put(coordinateData);
                for (int i = 0; i < needLen; i++) {
                    b.put((byte) 0);
                }

                coordinateData = b.array();
            }

            imagePosList = ByteUtil.getString(coordinateData);

            coordinateDataByteLength = imagePosList.size() + 5;

            byte uInt3 = (byte) coordinateDataByteLength;
            byte uInt7 = (byte) (-123);// 图片

            int sumUint12 = coordinateDataByteLength ^ uint4 ^ uint5 ^ uInt7 ^ rowNumUInt16 ^ rowNumUInt16_one ^ rowSpan;

            returnArr2.add(uint11);
            returnArr2.add(uint11);
            returnArr2.add(uint4);
            returnArr2.add(uInt3);
            returnArr2.add(uint5);
            returnArr2.add(uInt7);
            returnArr2.add(rowNumUInt16);
            returnArr2.add(rowNumUInt16_one);
            returnArr2.add(uint10);

            for (Integer imagePo : imagePosList) {
                byte item = ByteUtil.int2ByteArray(imagePo)[3];
                returnArr2.add(item);
                sumUint12 = sumUint12 ^ item;
            }

            returnArr2.add((byte) sumUint12);
            returnArr2.add(uint13);
            returnArr2.add(uint13);

            return returnArr2;
        }
    }

    /**
     * 黑色和颜色混合
     */
    private static List<Byte> generateDataPatternData(List<List<BitmapEncoder.Pixel>> rowDataList, int rowSpan, byte rowNumUInt16, byte rowNumUInt16_one, int maxPointCount) {
        List<Byte> returnArr = new ArrayList<>();

        List<Integer> imagePosList = ByteUtil.getString(getPointPositionByData(rowDataList, maxPointCount));

        // The payload comes from getPointPositionByData. Unlike the other forms, this one has no
        // type byte, so its length is the payload size plus four.
        int dataLength = imagePosList.size() + 4;
        byte uInt3 = (byte) dataLength;
        byte uInt2 = (byte) 85;
        byte uInt2_2 = (byte) 85;
        byte uInt4 = (byte) 138;
        byte uInt5 = 3;
        byte uInt7 = (byte) rowSpan;
        byte uInt9 = (byte) 170;
        byte uInt10 = (byte) 170;

        int sumUint8 = dataLength ^ uInt4 ^ uInt5 ^ rowNumUInt16 ^ rowNumUInt16_one ^ rowSpan;

        returnArr.add(uInt2);
        returnArr.add(uInt2_2);
        returnArr.add(uInt4);
        returnArr.add(uInt3);

        returnArr.add(uInt5);

        returnArr.add(rowNumUInt16);
        returnArr.add(rowNumUInt16_one);
        returnArr.add(uInt7);

        for (int i  = 0; i < imagePosList.size(); i++ ) {
            byte item = ByteUtil.int2ByteArray(imagePosList.get(i))[3];
            returnArr.add(item);
            sumUint8 = sumUint8 ^ item;
        }
        returnArr.add((byte) sumUint8);
        returnArr.add(uInt9);
        returnArr.add(uInt10);
        return returnArr;
    }

    /**
     * Builds a mask of len bytes with 1 for each pixel whose value is 0 or 1. It then appends
     * eight value bytes for each group of eight pixels that holds any such pixel, with 1 for value
     * 1 and 0 otherwise. E.g. a group 0, 1, -1, -1, -1, -1, -1, -1 gives mask 1,1,0,0,0,0,0,0 and
     * values 0,1,0,0,0,0,0,0, while a group that is all -1 adds no value bytes.
     */
    public static byte[] getPointPositionByData(List<List<BitmapEncoder.Pixel>> bt ,int num)  {
        int len = Math.min(bt.get(1).size(),num);
        // len is the pixel count capped at num and rounded up to a multiple of 8, e.g. 50 pixels
        // give 56; positions past the end of the row are 0 in the mask.
        if (len % 8 != 0) len += (8 - len % 8);

        byte[] data = new byte[len];

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ByteArrayOutputStream outputStream_all = new ByteArrayOutputStream();

        List<BitmapEncoder.Pixel> pixelArray = bt.get(1);
        StringBuilder intArray = new StringBuilder();
        int pointCount = 0;
        byte[] byteCache = new byte[8];
        try {
            for (int i = 0; i < len; i++) {
                if (i < pixelArray.size()) {
                    if (pixelArray.get(i).value == -1) {
                        data[i] = 0;
                        intArray.append("0");
                    } else {
                        data[i] = 1;
                        intArray.append("1");

                        int value = 1;

                        if (pixelArray.get(i).value == 0) {
                            value = 0;
                        }
                        byteCache[pointCount] = (byte)value;
                    }

                    pointCount += 1;

                    // A group is flushed after eight pixels, or at the last real pixel, so a short
                    // final group is not lost.
                    if (intArray.length() == 8 || i == Math.min(len, pixelArray.size()) - 1) {
                        if (!intArray.toString().equals("00000000")) {
                            outputStream_all.write(byteCache);
                        }

                        pointCount = 0;
                        byteCache = new byte[8];
                        intArray = new StringBuilder();
                    }
                } else {
                    data[i] = 0;
                    intArray.append("0");
                }
            }

            // The mask bytes come first, followed by the value bytes of the non-empty groups in
            // order.
            outputStream.write(data);
            outputStream.write(outputStream_all.toByteArray());
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        return outputStream.toByteArray();
    }

    /**
     * 获取过滤后的 有色 点集合   数据区域
     */
    public static byte[] getPointByData(List<BitmapEncoder.Pixel> preDataList, int num, int type) {
        // Type 2 marks the value-0 pixels and any other type marks the value-1 pixels, matching
        // the color chosen in dealRowBtPostData; pixels past num are dropped.
        int length = Math.min(preDataList.size(),num);

        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            int value = preDataList.get(i).value;
            if (type == 2) {
                data[i] = (byte) (value == 0 ? 1 : 0);
            } else {
                data[i] = (byte) (value == 1 ? 1 : 0);
            }
        }
        return data;
    }
}
