/*
 * Plain holder for one image to print: its pixel bytes and size, four margins, copy count, an RFID
 * string and a divide flag. It is filled either field by field or all at once through the full
 * constructor.
 */
package com.melbebex.www.jcprintersdk.data;

public class PrintData {
    public byte[] imageData;
    public int bitmapWidth;
    public int bitmapHeight;
    public int marginTop;
    public int marginLeft;
    public int marginBottom;
    public int marginRight;
    public int printQuantity;
    public String rfid;
    public boolean isDivide;

    /**
     * Leaves every field at its default (null, 0, false) for callers that set fields directly.
     */
    public PrintData() {
    }

    public PrintData(byte[] imageData, int bitmapWidth, int bitmapHeight, int marginTop, int marginLeft, int marginBottom, int marginRight, int printQuantity, String rfid, boolean isDivide) {
        this.imageData = imageData;
        this.bitmapWidth = bitmapWidth;
        this.bitmapHeight = bitmapHeight;
        this.marginTop = marginTop;
        this.marginLeft = marginLeft;
        this.marginBottom = marginBottom;
        this.marginRight = marginRight;
        this.printQuantity = printQuantity;
        this.rfid = rfid;
        this.isDivide = isDivide;
    }
}
