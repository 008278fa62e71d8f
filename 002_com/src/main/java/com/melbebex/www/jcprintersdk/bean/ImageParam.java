/*
 * Mutable holder for image bytes with width, height and channel count, a position and font size,
 * and an error code and message that default to 0 and "No error!".
 */
package com.melbebex.www.jcprintersdk.bean;

public class ImageParam {
    /**
     * 图片数据
     */
    public byte[] data;
    /**
     * 图片宽度
     */
    public int width;
    /**
     * 图片高度
     */
    public int height;
    /**
     * 图片通道数
     */
    public int channels;
    /**
     * 横坐标
     */
    public int x = 0;
    /**
     * 纵坐标
     */
    public int y = 0;
    /**
     * 字体大小
     */
    public int fontSize = 0;
    /**
     * 错误编码
     */
    public int errorCode = 0;
    /**
     * 错误信息
     */
    public String errorInfo = "No error!";
}
