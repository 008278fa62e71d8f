package com.syrovia.encoding.oned;

import com.syrovia.barcode.UpcAEncoder;
import com.syrovia.common.Settings;
import com.syrovia.encoding.BarcodeFormat;

/** UPC-A, encoded by {@link UpcAEncoder}, which also gives the contents their check digit. */
public class UpcAWriter extends OneDimensionalWriter {
    private final UpcAEncoder encoder = new UpcAEncoder();

    public UpcAWriter() {
        super(BarcodeFormat.UPC_A);
    }

    @Override
    public boolean[] encodeBits(String contents) {
        return encoder.encode(contents);
    }

    @Override
    public Settings normalize(String contents) {
        return encoder.buildResult(contents);
    }
}
