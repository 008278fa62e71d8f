package com.syrovia.encoding.oned;

import com.syrovia.barcode.BarcodeEncoder;
import com.syrovia.barcode.DigitBarcodeEncoder;
import com.syrovia.common.Settings;
import com.syrovia.encoding.BarcodeFormat;

/**
 * Interleaved 2 of 5, encoded by zxing; its variants that zxing lacks are encoded by
 * {@link DigitBarcodeEncoder}.
 */
public class ItfWriter extends OneDimensionalWriter {
    public ItfWriter() {
        super(BarcodeFormat.ITF);
    }

    ItfWriter(BarcodeFormat format) {
        super(format);
    }

    @Override
    public boolean[] encodeBits(String contents) {
        return new com.google.zxing.oned.ITFWriter().encode(contents);
    }

    /** An odd count of digits gets a leading zero, as the digits are written in pairs. */
    @Override
    public Settings normalize(String contents) {
        return new Settings(format, contents.length() % 2 != 0 ? "0" + contents : contents);
    }

    private abstract static class DigitVariant extends ItfWriter {
        private final BarcodeEncoder encoder;

        DigitVariant(BarcodeFormat format, BarcodeEncoder encoder) {
            super(format);
            this.encoder = encoder;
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

    /** ITF-14: 13 digits and a check digit. */
    public static final class Itf14 extends DigitVariant {
        public Itf14() {
            super(BarcodeFormat.ITF_14, new DigitBarcodeEncoder.Itf14Encoder());
        }
    }

    /** China Post 2 of 5. */
    public static final class ChinaPost extends DigitVariant {
        public ChinaPost() {
            super(BarcodeFormat.CHINA_POST, new DigitBarcodeEncoder.ChinaPostEncoder());
        }
    }

    /** Matrix 2 of 5. */
    public static final class Matrix25 extends DigitVariant {
        public Matrix25() {
            super(BarcodeFormat.MATRIX_25, new DigitBarcodeEncoder.Matrix25Encoder());
        }
    }

    /** Industrial 2 of 5. */
    public static final class Industrial25 extends DigitVariant {
        public Industrial25() {
            super(BarcodeFormat.INDUSTRIAL_25, new DigitBarcodeEncoder.Industrial25Encoder());
        }
    }
}
