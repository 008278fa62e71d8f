/*
 * Packs a row's ImageData points into byte arrays, either as column positions or as one black flag
 * per point, reading at most 576 points.
 */
package com.melbebex.www.jcapi.util;

import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.util.List;

public class DataUtils {

    /**
     * 获取点坐标
     * @param data List<ImageData>
     * @return byte[]
     */
    public static byte[] getPointByCoordinates(List<BitmapUtils.ImageData> data){
        // The array holds two bytes for every point in the list, but only the first 576 points are
        // filled, so later bytes stay 0.
        byte[] Bytes = new byte[data.size() * 2];
        byte[] hex;
        int x;
        int size = Math.min(data.size(), 576);
        for(int i = 0; i < size; i++){
            x = data.get(i).getX();
            hex = ByteUtil.getHexByOctal(x);
            // Columns above 255 take two bytes from getHexByOctal; smaller ones get a zero high
            // byte.
            if (x >255){
                Bytes[i*2] = hex[0];
                Bytes[i*2+1] = hex[1];
            }else{
                Bytes[i*2]  = 0x00;
                Bytes[i*2+1] = hex[0];
            }
        }
        return Bytes;
    }

    /**
     * 获取点数据（黑点为1，其余为0）
     * @param data List<ImageData>
     * @return byte[]
     */
    public static byte[] getPointByData(List<BitmapUtils.ImageData> data){
        int gray;
        int size = Math.min(data.size(), 576);
        byte[] Bytes = new byte[size];
        for(int i = 0; i < size; i++){
            gray = data.get(i).getGray();
            Bytes[i] = (byte) (gray == 0 ? 1 : 0) ;
        }
        return Bytes;
    }
}
