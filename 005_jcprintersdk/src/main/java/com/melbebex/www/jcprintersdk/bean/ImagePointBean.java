/*
 * Holds one layer's pixel data: a colour index and number plus two pixel lists, both starting
 * empty.
 */
package com.melbebex.www.jcprintersdk.bean;

import com.melbebex.www.jcprintersdk.BitmapEncoder;

import java.util.ArrayList;
import java.util.List;

/**
 * 单层图点数据
 */
public class ImagePointBean {
    public int colorNumber;
    public byte color;
    public List<BitmapEncoder.Pixel> blackData = new ArrayList<>();
    public List<BitmapEncoder.Pixel> allData = new ArrayList<>();
}
