/*
 * Returns true when a canvas at (x, y) would reach or cross the page edge, or when an offset or
 * canvas size is negative. Width and height swap roles between the 90/270 and 0/180 rotations, and
 * any other angle passes.
 */
package com.melbebex.www.jcprintersdk.util;

public class CommonDraw {
    public static boolean marginError(int mDirection, int x, int y, int canvasWidth, int canvasHeight, int width, int height) {
        if (x < 0 || y < 0 || canvasWidth < 0 || canvasHeight < 0) {
            return true;
        }
        if (mDirection == 90 || mDirection == 270) {
            return canvasWidth + x >= width || y + canvasHeight >= height;
        } else if (mDirection == 0 || mDirection == 180) {
            return canvasWidth + x >= height || y + canvasHeight >= width;
        }
        return false;
    }
}
