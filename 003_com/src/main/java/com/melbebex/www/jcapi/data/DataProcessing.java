/*
 * Turns a bitmap into printer frames one pixel row at a time, merging runs of identical rows into
 * a single frame that carries a repeat count. pointProcessing keeps the open run in static fields:
 * its first row, its pixel lists and its count. When a run ends, it passes that state to
 * dealRowBtPostData, which builds one of three frames: an empty row, a list of coordinates, or
 * packed pixel data. Because the state is static and compared with the previous row, rows of one
 * image must arrive in ascending order. The state is shared by every instance.
 */
package com.melbebex.www.jcapi.data;

import android.graphics.Bitmap;
import androidx.annotation.NonNull;

import com.melbebex.www.jcapi.constant.Constant;
import com.melbebex.www.jcapi.util.BitmapUtils;
import com.melbebex.www.jcapi.util.DataUtils;

import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据处理
 */
public class DataProcessing {
    /**
     * Number of identical rows in the open run. Every frame builder reads it at build time, so it
     * must still hold the finished run's count when a frame is made.
     */
    private static int sReCount = 1;
    /**
     * Black coordinates of the open run; null means no run is open, so the next row starts one.
     */
    private static List<BitmapUtils.ImageData> sLastLine = null;
    /**
     * Row number of the first row in the open run; each frame is addressed by this row.
     */
    private static int sRow;
    /**
     * Static, so a value set through any instance applies to all frames built afterwards.
     */
    private static int mDeviceType;
    private static List<List<BitmapUtils.ImageData>> sLastGrayPointInLine;

    private static final int CHECK_FOR_200 = 200;

    public void setDeviceType(int deviceType) {
        mDeviceType = deviceType;
    }

    /**
     * 生成打印到蓝牙打印机的数据
     */
    private static List<List<Byte>> pointProcessing(Bitmap bitmap,int row, int nw, int h){
        // Index 0 holds the row's black coordinates; dealRowBtPostData reads indexes 1 to 4.
        List<List<BitmapUtils.ImageData>> grayPointInLine = BitmapUtils.getGrayPointInLine(bitmap,nw,row);
        // 黑色像素坐标
        List<BitmapUtils.ImageData> blackCoordinatesInTheLine = grayPointInLine.get(0);
        // 生成打印到蓝牙打印机的数据列表
        List<List<Byte>> data = new ArrayList<List<Byte>>();
        // 对象为空 第一行数据
        if(sLastLine == null){
            sLastGrayPointInLine = new ArrayList<List<BitmapUtils.ImageData>>();
            sLastGrayPointInLine = grayPointInLine;
            // 黑色像素坐标
            sLastLine = new ArrayList<BitmapUtils.ImageData>();
            sLastLine = blackCoordinatesInTheLine;
            sReCount = 1;
            sRow = row;
        }
        else{
            // 如果像素坐标一致
            if(blackCoordinatesInTheLine.size() == sLastLine.size() && blackCoordinatesInTheLine.containsAll(sLastLine)){
                sReCount += 1;
            }
            else{
                // 不一致 生成新行数据
                List<Byte> list = dealRowBtPostData(sRow,sLastGrayPointInLine,sLastLine);
                sLastGrayPointInLine = new ArrayList<List<BitmapUtils.ImageData>>();
                sLastGrayPointInLine = grayPointInLine;
                sLastLine = new ArrayList<BitmapUtils.ImageData>();
                sLastLine = blackCoordinatesInTheLine;
                sReCount = 1;
                sRow = row;
                data.add(list);
                // Rows where row%200 is 199, and the last row h-1, close the run even if it could
                // continue. A run therefore never exceeds 200 rows, so its count fits in the
                // single byte it is sent in.
                boolean checkForCount = row%CHECK_FOR_200 == 200 - 1 || row == h - 1;
                // 满足条件时
                if(checkForCount){
                    // 生成新行数据
                    List<Byte> list1 = dealRowBtPostData(sRow,sLastGrayPointInLine,sLastLine);
                    // Clearing the open run makes the next row start a new one instead of
                    // comparing against this row.
                    sLastLine = null;
                    data.add(list1);
                }
                return data;
            }

        }

        // Reached for the first row of a run and for matching rows; the same 200-row and last-row
        // rule flushes the run here.
        boolean checkForCount = row%CHECK_FOR_200 == 200 - 1 || row == h - 1;
        // 满足条件时
        if(checkForCount){
            // 生成新行数据
            List<Byte> list = dealRowBtPostData(sRow,sLastGrayPointInLine,sLastLine);
            sLastLine = null;
            data.add(list);
            return data;
        }
        return data;
    }

    /**
      * 根据获取到的像素坐标处理出每一行要打印的数据
      * @param row 行号
      * @param grayPointInLine 像素坐标
    */
    @NonNull
    private static List<Byte> dealRowBtPostData(int row, List<List<BitmapUtils.ImageData>> grayPointInLine, List<BitmapUtils.ImageData> blackCoordinatesInTheLine) {
        // 首位坐标标识
        int startPointFlag = grayPointInLine.get(2).size();
        // 末尾坐标标识
        int endPointFlag = grayPointInLine.get(3).size();
        // 全黑连续坐标标识
        int fillPointInTheLineFlag = grayPointInLine.get(4).size();

        // The row number is split into high and low bytes, for example row 300 gives rH 1 and rL
        // 44.
        byte rH = (byte) (row/256);
        byte rL = (byte) (row%256);
        // Rows with fewer black points than this threshold are sent as coordinates; rows with more
        // are sent as packed pixel data from list index 1.
        int criticalPixel = 36;

        // 设备类型为2时使用更小的临界像素
        if (mDeviceType == 2) {
            criticalPixel = 6;
        }

        //空行
        if (blackCoordinatesInTheLine.size() == 0) {
            return generateEmptyLineData(rH, rL);
        }

        // 低于临界像素时按坐标发送
        if (blackCoordinatesInTheLine.size() < criticalPixel) {
            return generateRowCoordinateData(blackCoordinatesInTheLine, startPointFlag, endPointFlag, fillPointInTheLineFlag, rH, rL);
        }
        else{
            byte[] pointByteJson = DataUtils.getPointByData(grayPointInLine.get(1));
            List<Integer> pointIntegerJson = ByteUtil.getString(pointByteJson);
            int reCount = sReCount;

            // 生成的命令的长度
            int len = 6 + pointIntegerJson.size();
            // 进行异或
            int checksum = 0x85 ^ len ^ rH ^ rL ^ startPointFlag ^ endPointFlag ^ fillPointInTheLineFlag ^ reCount;
            //添加头部数据
            List<Byte> byteList = new ArrayList<>();
            byteList.add(Constant.FRAME_HEADER);
            byteList.add(Constant.FRAME_HEADER);
            byteList.add((byte) 0x85);
            byteList.add((byte) len);
            byteList.add(rH);
            byteList.add(rL);
            byteList.add((byte) startPointFlag);
            byteList.add((byte) endPointFlag);
            byteList.add((byte) fillPointInTheLineFlag);
            byteList.add((byte) reCount);

            //添加内容数据
            for (int i=0,count = pointIntegerJson.size();i<count;i++){
                byteList.add(ByteUtil.int2ByteArray(pointIntegerJson.get(i))[3]);
                checksum = checksum^ByteUtil.int2ByteArray(pointIntegerJson.get(i))[3];
            }
            //添加数据校验位
            byteList.add((byte) checksum);
            //添加尾部数据
            byteList.add(Constant.FRAME_END);
            byteList.add(Constant.FRAME_END);
            return byteList;
        }
    }

    /**
     * 数据在临界像素坐标下则处理坐标数据
     */
    @NonNull
    private static List<Byte> generateRowCoordinateData(List<BitmapUtils.ImageData> blackCoordinatesInTheLine, int startPointFlag, int endPointFlag, int fillPointInTheLineFlag, byte rH, byte rL) {
        byte[] bytes = DataUtils.getPointByCoordinates(blackCoordinatesInTheLine);
        int reCount = sReCount;

        // 生成的命令的长度
        int len = 6 + bytes.length;
        //  添加头部数据
        List<Byte> byteList = new ArrayList<>();
        byteList.add(Constant.FRAME_HEADER);
        byteList.add(Constant.FRAME_HEADER);
        byteList.add((byte) 0x83);
        byteList.add((byte) len);
        byteList.add(rH);
        byteList.add(rL);
        byteList.add((byte) startPointFlag);
        byteList.add((byte) endPointFlag);
        byteList.add((byte) fillPointInTheLineFlag);
        byteList.add((byte) reCount);

        //进行异或
        int checksum = 0x83 ^ len ^ rH ^ rL ^ startPointFlag ^ endPointFlag ^ fillPointInTheLineFlag ^ reCount;

        //添加内容数据
        for (int i=0,count = bytes.length;i<count;i++){
            byte spot = bytes[i];
            byteList.add(spot);
            checksum = checksum^spot;
        }
        //添加数据校验位
        byteList.add((byte) checksum);
        //添加尾部数据
        byteList.add(Constant.FRAME_END);
        byteList.add(Constant.FRAME_END);
        return byteList;
    }

    @NonNull
    private static List<Byte> generateEmptyLineData(byte rH, byte rL) {
        int reCount = sReCount;

        // 生成的命令的长度
        int len = 3;
        // 添加头部数据
        List<Byte> byteList = new ArrayList<>();
        byteList.add(Constant.FRAME_HEADER);
        byteList.add(Constant.FRAME_HEADER);
        byteList.add((byte) 0x84);
        byteList.add((byte) len);
        byteList.add(rH);
        byteList.add(rL);
        byteList.add((byte) reCount);

        // 进行异或
        int checksum = 0x84 ^ len ^ rH ^ rL ^ reCount;

        // 添加数据校验位
        byteList.add((byte) checksum);
        // 添加尾部数据
        byteList.add(Constant.FRAME_END);
        byteList.add(Constant.FRAME_END);
        return byteList;
    }

}
