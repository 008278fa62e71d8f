// Stand-in for the maker's closed image library (com.jingchen.jcimagesdk): the result of a rendered
// label, one gray byte a pixel (0 black, 0xFF white), with its size and an error code/text.
package com.jingchen.jcimagesdk;

public class ImageParam {
    public byte[] data;
    public int width;
    public int height;
    public int channels = 1;
    public int errorCode = 0;
    public String errorInfo = "No error!";
}
