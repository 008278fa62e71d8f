/*
 * Holds the result of one encode: the contents as the writer settled them, the code's box given by
 * left, top, width and height, and its module matrix. Every field is final and set once in the
 * constructor.
 */
package com.syrovia.barcode.writer;

import com.google.zxing.common.BitMatrix;
import com.syrovia.common.Settings;

/**
 * What a barcode writer made of its contents: the contents as written, the code's place and size,
 * and its module matrix ({@code null} when nothing could be encoded).
 */
public final class EncodeResult {
    public final Settings settings;
    public final int left;
    public final int top;
    public final int width;
    public final int height;
    public final BitMatrix matrix;

    public EncodeResult(Settings settings, int left, int top, int width, int height, BitMatrix matrix) {
        this.settings = settings;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.matrix = matrix;
    }
}
