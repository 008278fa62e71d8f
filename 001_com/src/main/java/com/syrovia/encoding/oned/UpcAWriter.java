package com.syrovia.encoding.oned;

import com.syrovia.common.Settings;
import com.syrovia.encoding.BarcodeFormat;

/** UPC-A: EAN-13 with a leading 0, encoded by zxing; the contents get their check digit. */
public class UpcAWriter extends OneDimensionalWriter {
    public UpcAWriter() {
        super(BarcodeFormat.UPC_A);
    }

    @Override
    public boolean[] encodeBits(String contents) {
        return new com.google.zxing.oned.EAN13Writer().encode("0" + contents);
    }

    @Override
    public Settings normalize(String contents) {
        return normalizeWithCheckDigit(contents, 11);
    }
}
