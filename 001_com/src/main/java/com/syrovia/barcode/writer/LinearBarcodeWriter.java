/*
 * Encodes text as a one-dimensional barcode in a 1-pixel-high BitMatrix, with one pixel per
 * module. The format comes from the constructor argument, else the "FORMAT" hint, else Code 128.
 * encode() builds a fresh encoder for that format twice: first to normalise the text into
 * Settings, then to produce the bar pattern. If the chosen encoder throws, it falls back to a Code
 * 128 pattern.
 */
package com.syrovia.barcode.writer;

import android.text.TextUtils;

import com.syrovia.encoding.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.syrovia.encoding.oned.Code128Writer;
import com.syrovia.encoding.oned.Code39Writer;
import com.syrovia.encoding.oned.CodabarWriter;
import com.syrovia.encoding.oned.Ean13Writer;
import com.syrovia.encoding.oned.Ean8Writer;
import com.syrovia.barcode.DigitBarcodeEncoder;
import com.syrovia.barcode.BarcodeEncoder;
import com.syrovia.barcode.UpcAEncoder;
import com.syrovia.encoding.oned.UpcEWriter;
import com.syrovia.common.Settings;

import java.util.Map;

/**
 * 一维条形码 Writer。
 */
public final class LinearBarcodeWriter extends AbstractBarcodeWriter {
    private BarcodeFormat format;

    /**
     * 创建一个默认格式的 Writer，即 Code128
     */
    public LinearBarcodeWriter() {
        this(null, null);
    }

    /**
     * 创建一个指定格式的 Writer
     *
     * @param format 要生成条码的格式。如果为 {@code null}，则从 {@code hints} 中查找 "FORMAT" 获取格式，若仍然为 {@code null}，则使用默认的 Code128 格式
     * @param hints  生成条码的可选设置
     */
    public LinearBarcodeWriter(BarcodeFormat format, Map<String, Object> hints) {
        super(hints);
        // An explicit format argument always wins over the hint. A non-null "FORMAT" hint that is
        // not a BarcodeFormat throws ClassCastException here.
        if (format == null && hints != null) {
            format = (BarcodeFormat) hints.get("FORMAT");
        }
        this.format = (format != null ? format : BarcodeFormat.CODE_128);
    }

    /**
     * 根据格式创建一个 Encoder
     */
    private BarcodeEncoder createEncoder() {
        // Each call returns a new encoder; CODE_128 and any format not listed get Code128Writer.
        switch (format) {
            case CODE_39:
                return new Code39Writer();
            case EAN_8:
                return new Ean8Writer();
            case EAN_13:
                return new Ean13Writer();
            case UPC_A:
                return new UpcAEncoder();
            case UPC_E:
                return new UpcEWriter.Variant();
            case ITF:
                return new DigitBarcodeEncoder();
            case ISBN:
                return new Ean13Writer.Isbn();
            case CODABAR:
                return new CodabarWriter();
            case CODE_93:
                return new Code39Writer.Code93();
            case ECODE_39:
                return new Code39Writer.Ecode39();
            case ITF_14:
                return new DigitBarcodeEncoder.Itf14Encoder();
            case CHINA_POST:
                return new DigitBarcodeEncoder.ChinaPostEncoder();
            case MATRIX_25:
                return new DigitBarcodeEncoder.Matrix25Encoder();
            case INDUSTRIAL_25:
                return new DigitBarcodeEncoder.Industrial25Encoder();
            case CODE_128:
            default:
                return new Code128Writer();
        }
    }

    @Override
    public final String preprocessContents(String contents) {
        // Null or empty text becomes "", so encoders never see null.
        return (!TextUtils.isEmpty(contents) ? contents : "");
    }

    @SuppressWarnings("deprecation")
    @Override
    public final EncodeResult encode(String contents, int width, int height) {
        // buildResult() normalises the text for the format. Its name field, not the caller's
        // string, is what gets encoded and reported back.
        final Settings normalizedSettings = createEncoder().buildResult(preprocessContents(contents));
        String contents0 = normalizedSettings.name;

        boolean[] code = null;
        try {
            code = createEncoder().encode(contents0);
        } catch (Throwable error) {
            // 忽略
            try {
                // Any Throwable from the chosen encoder triggers one retry as Code 128 on the same
                // normalised text; if that fails too, code stays null.
                code = new Code128Writer().encode(contents0);
            } catch (Throwable error0) {
                error0.printStackTrace();
            }
        }
        // A failed encode yields a result with zero size and no matrix instead of an exception.
        if (code == null) return new EncodeResult(normalizedSettings, 0, 0, 0, 0, null);

        try {
            final int inputWidth = code.length;
            final int outputWidth = inputWidth;

            // Reais e barras sempre ocorrem em múltiplos de 1px
            final int imageSizeMultiplier = 1;
            final int imageHeight = 1;
            // Each boolean maps to one pixel column, so a 95-module pattern gives a 95x1 matrix.
            BitMatrix result = new BitMatrix(imageSizeMultiplier * outputWidth, imageHeight);

            int xImage = 0;
            for (int xInput = 0; xInput < inputWidth; xInput++) {
                boolean c = code[xInput];
                // Only dark modules are set; light ones stay clear, and xImage advances for both
                // so positions match the pattern.
                if (c) result.setRegion(xImage, 0, imageSizeMultiplier, imageHeight);
                xImage++;
            }
            return new EncodeResult(normalizedSettings, 0, 0, outputWidth, imageHeight, result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new EncodeResult(normalizedSettings, 0, 0, 0, 0, null);
    }
}
