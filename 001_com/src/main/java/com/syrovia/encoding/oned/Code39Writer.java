/*
 * Code 39 writer and two subclasses that share its plumbing. Ecode39 only reports ECODE_39 while
 * still encoding through zxing's Code39Writer, and Code93 overrides encode to use zxing's
 * Code93Writer. The package-private constructor lets the subclasses choose the reported format.
 */
package com.syrovia.encoding.oned;

import com.syrovia.encoding.BarcodeFormat;

/** Code 39, encoded by zxing (characters outside Code 39 go in its extended mode). */
public class Code39Writer extends OneDimensionalWriter {
    public Code39Writer() {
        this(BarcodeFormat.CODE_39);
    }

    Code39Writer(BarcodeFormat format) {
        super(format);
    }

    @Override
    public boolean[] encode(String contents) {
        return new com.google.zxing.oned.Code39Writer().encode(contents);
    }

    /** Extended Code 39 (full ASCII). */
    public static final class Ecode39 extends Code39Writer {
        public Ecode39() {
            super(BarcodeFormat.ECODE_39);
        }
    }

    /** Code 93, encoded by zxing. */
    public static final class Code93 extends Code39Writer {
        public Code93() {
            super(BarcodeFormat.CODE_93);
        }

        @Override
        public boolean[] encode(String contents) {
            return new com.google.zxing.oned.Code93Writer().encode(contents);
        }
    }
}
