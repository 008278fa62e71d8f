/*
 * Describes one page sent to the printer: label height and width, the preview split height, copy
 * count, cut type and cut height in millimetres, whether the whole page goes in one send, and a
 * serial-number byte array.
 */
package com.melbebex.www.jcprintersdk.bean;

public class SendPageSizeBean {
    //标签高
    public int height;
    //标签宽
    public int width;
    //分割预览的高
    public int partHeight;
    //打印份数
    public int quantity;
    //切纸方式 0 不切纸，1 全切，2 半切
    public int cutType;
    //单位mm
    public int cutHight;
    //是否一次就发送完当前页数据
    public int sendAll = 0;
    //唯一标示符
    public byte[] serialNumber;

    /**
     * Leaves sendAll and partHeight at 0 and serialNumber null; note that the arguments take
     * cutHight before cutType.
     */
    public SendPageSizeBean(int height, int width, int quantity, int cutHight, int cutType) {
        this.height = height;
        this.width = width;
        this.quantity = quantity;
        this.cutHight = cutHight;
        this.cutType = cutType;
    }

    public SendPageSizeBean(int height, int width, int quantity, int cutHight, int cutType, int sendAll, int partHeight) {
        this.height = height;
        this.width = width;
        this.quantity = quantity;
        this.cutHight = cutHight;
        this.cutType = cutType;
        this.sendAll = sendAll;
        this.partHeight = partHeight;
    }
}
