package com.melbebex.www.jcprintersdk.bean;

/**
 * wifi设备信息
 */
public class WifiPrinter {
    //设备名称
    public String printerName;
    //设备ip
    public String ipAddress;
    //端口号
    public int port;
    //0连接中  1已连接 2未连接
    public int available;
}
