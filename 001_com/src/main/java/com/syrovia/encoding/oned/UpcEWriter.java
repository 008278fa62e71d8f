/*
 * UPC-E writer that passes the contents to zxing's UPCEWriter as given: unlike the EAN writers,
 * buildResult adds no check digit. Variant behaves the same way.
 */
package com.syrovia.encoding.oned;

import com.syrovia.encoding.BarcodeFormat;

/** UPC-E (number system 0 or 1, 7 or 8 digits), encoded by zxing. */
public class UpcEWriter extends OneDimensionalWriter {
    public UpcEWriter() {
        super(BarcodeFormat.UPC_E);
    }

    @Override
    public boolean[] encode(String contents) {
        return new com.google.zxing.oned.UPCEWriter().encode(contents);
    }

    /** The UPC-E writer that LinearBarcodeWriter uses. */
    public static final class Variant extends UpcEWriter {
    }
}
