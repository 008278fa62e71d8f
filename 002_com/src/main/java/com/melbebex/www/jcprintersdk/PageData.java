/*
 * Holds a page's print data as sets of byte lines plus a flat byte array, together with its size
 * in dots, resolution, copy count and a rotation flag that is false by default.
 */
package com.melbebex.www.jcprintersdk;

public class PageData {
    public static class PageLine {
        public byte[] bytes;
    }

    public static class PageSet {
        public PageLine[] lines;
    }

    public PageSet[] pageSets;
    public int widthDots;
    public int heightDots;
    public double xDpi;
    public double yDpi;
    public int copies;
    public byte[] bytes;
    public boolean rotated = false;
}
