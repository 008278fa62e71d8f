// Stand-in for the maker's closed canvas library (com.niimbot.canvas.image): a drawn page, four
// bytes a dot (alpha, red, green, blue), row by row, with its size in dots.
package com.niimbot.canvas.image;

public class NBCanvasImage {
    public byte[] data;
    public int width;
    public int height;
}
