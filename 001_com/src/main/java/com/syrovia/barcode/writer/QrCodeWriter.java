/*
 * Encodes text as a QR code BitMatrix with one pixel per module plus a quiet zone. The constructor
 * fixes the error-correction level and the segmenting flag from the string-keyed hints.
 * createHints() adds these, and any QRCODE_VERSION hint, to the base MARGIN and charset hints
 * before QrEncoder builds the module grid. encode() then copies dark modules into a matrix padded
 * by MARGIN modules on each side.
 */
package com.syrovia.barcode.writer;

import android.text.TextUtils;

import com.syrovia.encoding.BarcodeFormat;
import com.syrovia.encoding.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.QRCode;
import com.syrovia.encoding.qrcode.encoder.QrEncoder;
import com.syrovia.common.IntValue;
import com.syrovia.common.LenientBoolean;
import com.syrovia.common.Settings;
import com.syrovia.common.StringValue;

import java.util.Map;

/**
 * 用 Java 实现的二维码生成器，能够生成标准的 Bit 矩阵。
 */
public final class QrCodeWriter extends AbstractBarcodeWriter {
    private ErrorCorrectionLevel errorCorrection; // 错误修正水平
    private boolean encodingSegment; // 是否分段编码

    /**
     * 创建一个默认的 Writer
     */
    public QrCodeWriter() {
        this(null, null);
    }

    public QrCodeWriter(Map<String, Object> hints) {
        this(null, hints);
    }

    /**
     * 根据指定的参数创建一个 Writer
     *
     * @param errorCorrection 错误修正水平
     * @param hints           转换时可选的附加设置
     */
    private QrCodeWriter(ErrorCorrectionLevel errorCorrection, Map<String, Object> hints) {
        super(hints);

        // The public constructors pass null, so the level comes only from the "ERROR_CORRECTION"
        // hint. It may be an ErrorCorrectionLevel or an Integer index into values(), which ZXing
        // orders L, M, Q, H, so 2 means Q. An out-of-range index throws.
        if (hints != null) {
            Object ec = hints.get("ERROR_CORRECTION");
            if (ec instanceof ErrorCorrectionLevel) {
                errorCorrection = (ErrorCorrectionLevel) ec;
            } else if (ec instanceof Integer) {
                int index = (Integer) ec;
                errorCorrection = ErrorCorrectionLevel.values()[index];
            }
        }
        // Any other type, or a missing hint, falls back to L.
        if (errorCorrection == null) errorCorrection = ErrorCorrectionLevel.L;
        this.errorCorrection = errorCorrection;

        // 兼容多种类型的分段设置
        LenientBoolean useSegment = null;
        // ENCODING_SEGMENT may be a LenientBoolean, Boolean, IntValue, Integer (non-zero is true),
        // StringValue or String. Plain Strings are trimmed first. Text is parsed leniently with
        // false as the default, and empty text is treated as absent.
        if (hints != null) {
            Object segment = hints.get("ENCODING_SEGMENT");
            if (segment instanceof LenientBoolean) {
                useSegment = new LenientBoolean(((LenientBoolean) segment).value);
            } else if (segment instanceof Boolean) {
                useSegment = new LenientBoolean((Boolean) segment);
            } else if (segment instanceof IntValue) {
                useSegment = new LenientBoolean(((IntValue) segment).value != 0);
            } else if (segment instanceof Integer) {
                useSegment = new LenientBoolean((Integer) segment != 0);
            } else if (segment instanceof StringValue && !TextUtils.isEmpty(((StringValue) segment).value)) {
                useSegment = new LenientBoolean(LenientBoolean.parseBoolean(((StringValue) segment).value, false));
            } else if (segment instanceof String && !TextUtils.isEmpty(((String) segment).trim())) {
                useSegment = new LenientBoolean(LenientBoolean.parseBoolean(((String) segment).trim(), false));
            }
        }
        // An unrecognised type or no hint leaves segmenting off.
        this.encodingSegment = (useSegment != null ? useSegment.value : false);
    }

    @Override
    public final String preprocessContents(String contents) {
        // Null or empty text becomes a single space, so the encoder always gets at least one
        // character; that space is also what encode() reports in Settings.
        return (!TextUtils.isEmpty(contents) ? contents : " ");
    }

    @Override
    public final Map<EncodeHintType, Object> createHints(String contents) {
        // When no charset is given, the base call runs preprocessContents() again; on already
        // preprocessed text this changes nothing.
        Map<EncodeHintType, Object> hints = super.createHints(contents);
        hints.remove("MARGIN");

        // The version hint is copied only when present.
        Object version = this.hints.get("QRCODE_VERSION");
        if (version != null) hints.put(EncodeHintType.QRCODE_VERSION, version);
        hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrection);
        hints.put(EncodeHintType.ENCODING_SEGMENT, encodingSegment);

        return hints;
    }

    //二维码生成
    @SuppressWarnings("deprecation")
    @Override
    public final EncodeResult encode(String contents, int resolutionWidth, int resolutionHeight) {
        final Settings normalizedSettings = new Settings(BarcodeFormat.QR_CODE, preprocessContents(contents));
        contents = normalizedSettings.name;

        try {
            // createHints() receives the preprocessed text, so the charset check sees the same
            // string that is encoded.
            QRCode qrCode = QrEncoder.encode(contents, errorCorrection, createHints(contents));

            //处理二维码结果
            if (qrCode == null) return new EncodeResult(normalizedSettings, 0, 0, 0, 0, null);
            // MARGIN must be an Integer; any other type throws ClassCastException, which the catch
            // below turns into an empty result. A missing MARGIN means no quiet zone.
            Integer margin = (Integer) hints.get("MARGIN");
            int quietZone = (margin != null ? margin : 0);
            ByteMatrix input = qrCode.getMatrix();
            //
            int inputWidth = input.getWidth();
            int inputHeight = input.getHeight();
            // The quiet zone is added on both sides, so a 21x21 grid with MARGIN 4 becomes 29x29.
            int qrWidth = inputWidth + (quietZone << 1);
            int qrHeight = inputHeight + (quietZone << 1);
            //
            final int outputHeight = 0;
            // With outputHeight 0, 0 / qrHeight is 0 and multiple is always 1: one pixel per
            // module, and the padding equals the quiet zone in modules.
            int multiple = Math.max(1, outputHeight / qrHeight);

            int leftPadding = quietZone * multiple;
            int topPadding = quietZone * multiple;

            BitMatrix output = new BitMatrix(qrWidth * multiple, qrHeight * multiple);

            // ByteMatrix holds 1 for dark modules; any other value is left white.
            for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
                // 直接写入输出，无须创建中间数组
                for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple)
                    if (input.get(inputX, inputY) == 1 /* black */)
                        output.setRegion(outputX, outputY, multiple, multiple);
            }

            // The reported size is the padded module count, which matches the matrix because
            // multiple is 1.
            return new EncodeResult(normalizedSettings, 0, 0, qrWidth, qrHeight, output);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This is reached when any Exception is thrown while encoding or copying; the result then
        // has zero size and no matrix.
        return new EncodeResult(normalizedSettings, 0, 0, 0, 0, null);
    }
}
