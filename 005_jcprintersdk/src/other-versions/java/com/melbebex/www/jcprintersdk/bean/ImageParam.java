/*
 * Holds image position, size, channels and bytes, plus an error code and text that start as 0 and
 * a no-error message.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 解析图片信息
 */
public class ImageParam {
    public int x = 0;
    public int y = 0;
    public int width;
    public int height;
    public int channels; // 几位色
    public byte[] data;  // 图片数据
    public int efontSize = 0; // 字库尺寸
    public int errorCode = 0; // 错误码，0：成功
    public String errorInfo = "No error!";

}
