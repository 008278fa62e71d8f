/*
 * Plain data holder for one print image: raw image bytes with bitmap dimensions, four margins, a
 * copy count, an RFID string and two flags. Every field is public and mutable; the full
 * constructor sets all fields except afterCut, which stays false, and the no-argument constructor
 * leaves every field at its default.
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
    public boolean afterCut;

    public PrintData(byte[] imageData, int bitmapWidth, int bitmapHeight,
            int marginTop, int marginLeft, int marginBottom, int marginRight, int printQuantity,
            String rfid, boolean isDivide) {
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

    public PrintData(){}
}
