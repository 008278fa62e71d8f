/*
 * EAN-13 writer: buildResult pads the contents to 12 data digits and sets the check digit, then
 * encode hands them to zxing. Isbn reuses all of it and only reports ISBN as its format.
 */
package com.syrovia.encoding.oned;

import com.syrovia.common.Settings;
import com.syrovia.encoding.BarcodeFormat;

/** EAN-13, encoded by zxing; the contents get their check digit. */
public class Ean13Writer extends OneDimensionalWriter {
    public Ean13Writer() {
        this(BarcodeFormat.EAN_13);
    }

    Ean13Writer(BarcodeFormat format) {
        super(format);
    }

    @Override
    public boolean[] encode(String contents) {
        return new com.google.zxing.oned.EAN13Writer().encode(contents);
    }

    @Override
    public Settings buildResult(String contents) {
        // E.g. "590123412345" becomes "5901234123457".
        return normalizeWithCheckDigit(contents, 12);
    }

    /** ISBN, written as EAN-13. */
    public static final class Isbn extends Ean13Writer {
        public Isbn() {
            super(BarcodeFormat.ISBN);
        }
    }
}
