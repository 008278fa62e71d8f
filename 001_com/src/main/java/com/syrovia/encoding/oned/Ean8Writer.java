/*
 * EAN-8 writer: buildResult pads the contents to 7 data digits plus a computed check digit, and
 * encode passes them to zxing's EAN8Writer.
 */
package com.syrovia.encoding.oned;

import com.syrovia.common.Settings;
import com.syrovia.encoding.BarcodeFormat;

/** EAN-8, encoded by zxing; the contents get their check digit. */
public class Ean8Writer extends OneDimensionalWriter {
    public Ean8Writer() {
        super(BarcodeFormat.EAN_8);
    }

    @Override
    public boolean[] encode(String contents) {
        return new com.google.zxing.oned.EAN8Writer().encode(contents);
    }

    @Override
    public Settings buildResult(String contents) {
        return normalizeWithCheckDigit(contents, 7);
    }
}
