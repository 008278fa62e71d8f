/*
 * Holds paper measurements, with gap, tail, total height and width each kept both as a float and
 * as a pixel count, plus state, type and direction. The no-argument constructor leaves state at -3
 * and every other field at 0.
 */
package com.melbebex.www.jcprintersdk.bean;

public class PaperInfo {
    // 取纸返回状态码
    public int state = -3;
    // 纸张间隙高度
    public float gapHeight;
    // 片尾距黑标偏移距离
    public float tailLength;
    // 间隙纸长度
    public int gapHeightPixel;
    // 实际高度
    public float totalHeight;
    // 片尾距黑标偏移长度
    public int tailLengthPixel;
    // 总高度
    public int totalHeightPixel;
    // 纸张类型
    public int paperType;
    // 纸张宽度
    public float paperWidth;
    // paper direction
    public int direction;
    // 纸张宽度像素
    public int paperWidthPixel;

    /**
     * Parameters run state, gapHeightPixel, totalHeightPixel, paperType, gapHeight, totalHeight,
     * paperWidthPixel, paperWidth, direction, tailLengthPixel, tailLength, which is not the field
     * order, so two swapped ints or two swapped floats still compile.
     */
    public PaperInfo(int state, int gapHeightPixel, int totalHeightPixel, int paperType, float gapHeight, float totalHeight, int paperWidthPixel, float paperWidth, int direction, int tailLengthPixel, float tailLength) {
        this.state = state;
        this.gapHeightPixel = gapHeightPixel;
        this.totalHeightPixel = totalHeightPixel;
        this.paperType = paperType;
        this.gapHeight = gapHeight;
        this.totalHeight = totalHeight;
        this.paperWidthPixel = paperWidthPixel;
        this.paperWidth = paperWidth;
        this.direction = direction;
        this.tailLengthPixel = tailLengthPixel;
        this.tailLength = tailLength;
    }

    public PaperInfo() {

    }


    /**
     * The keys for type and width are printed as pagerType, pagerWidthPixel and pagerWidth, so log
     * searches must use those names.
     */
    @Override
    public String toString() {
        return "PaperInfo{" +
                "state=" + state +
                ", gapHeightPixel=" + gapHeightPixel +
                ", totalHeightPixel=" + totalHeightPixel +
                ", pagerType=" + paperType +
                ", gapHeight=" + gapHeight +
                ", totalHeight=" + totalHeight +
                ", pagerWidthPixel=" + paperWidthPixel +
                ", pagerWidth=" + paperWidth +
                ", direction=" + direction +
                ", tailLengthPixel=" + tailLengthPixel +
                ", tailLength=" + tailLength +
                '}';
    }
}
