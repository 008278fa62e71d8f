// Stand-in for the maker's closed canvas library (com.niimbot.canvas.image): a drawn page, four
// bytes a pixel (alpha, red, green, blue), row by row, with its size and an error code/text.
package com.niimbot.canvas.image;

public class NBCanvasImage {
    public byte[] data;
    public int width;
    public int height;
    public int channels = 4;
    public int errorCode = 0;
    public String errorInfo = "No error!";
}
