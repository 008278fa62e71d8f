/*
 * Code 128 writer: each encode call creates a zxing Code128Writer and returns its bar pattern
 * unchanged.
 */
package com.syrovia.encoding.oned;

import com.syrovia.encoding.BarcodeFormat;

/** Code 128, encoded by zxing. */
public class Code128Writer extends OneDimensionalWriter {
    public Code128Writer() {
        super(BarcodeFormat.CODE_128);
    }

    @Override
    public boolean[] encode(String contents) {
        return new com.google.zxing.oned.Code128Writer().encode(contents);
    }
}
