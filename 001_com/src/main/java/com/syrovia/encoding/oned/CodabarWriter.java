/*
 * Codabar writer: encode passes the contents to a new zxing CodaBarWriter on each call and returns
 * its bar pattern as is.
 */
package com.syrovia.encoding.oned;

import com.syrovia.encoding.BarcodeFormat;

/** Codabar, encoded by zxing (start/stop A is added when the contents have none). */
public class CodabarWriter extends OneDimensionalWriter {
    public CodabarWriter() {
        super(BarcodeFormat.CODABAR);
    }

    @Override
    public boolean[] encode(String contents) {
        return new com.google.zxing.oned.CodaBarWriter().encode(contents);
    }
}
