/*
 * Bundles one print submission: the image bytes with their width and height, the copy count, the
 * RFID EPC text and the cut type. These are set together by the full constructor or one field at a
 * time.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * @program: jcprintersdk
 * @description: 提交打印的图片参数
 */
public class CommitJobParameter {

    /**
     * 位图
     */
    public byte[] images;

    /**
     * 宽
     */
    public int width ;

    /**
     * 高
     */
    public int height ;

    /**
     * 打印数量
     */
    public int quantity ;

    /**
     * RFID EPC
     */
    public String rfidEpc ;

    /**
     * 切刀类型
     */
    public int cutType ;

    public CommitJobParameter(byte[] images, int width, int height, int quantity, String rfidEpc, int cutType) {
        // The caller's array is stored by reference, not copied, so changing it afterwards changes
        // this job's image data.
        this.images = images;
        this.width = width;
        this.height = height;
        this.quantity = quantity;
        this.rfidEpc = rfidEpc;
        this.cutType = cutType;
    }

    public CommitJobParameter() {
    }

}
