package com.melbebex.www.jcprintersdk;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 定义了打印机通信的标准接口
 */
public abstract class PrinterConnection {
    /**
     * 连接设备
     *
     * @param context 应用上下文
     * @return 是否连接成功
     */
    public abstract boolean connect(Context context);

    /**
     * 是否已连接
     *
     * @return 是否已经连接
     */
    public abstract boolean isConnected();

    /**
     * 断开与设备的连接
     */
    public abstract void disconnect();

    /**
     * 判断是否可用
     *
     * @return 是否可用
     */
    public abstract boolean isEnabled();

    /**
     * 获取输入流对象，该输入流用于读取由打印机产生的原始数据
     *
     * @return 输入流
     */
    public abstract InputStream getInputStream();

    /**
     * 获取输出流对象，该输出流用于写入原始打印指令数据
     *
     * @return 输出流
     */
    public abstract OutputStream getOutputStream();
}
