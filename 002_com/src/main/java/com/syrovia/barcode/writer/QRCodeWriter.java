/*
 * Renders text as a QR code image made of square dots. The constructor reads the error correction
 * level and the segmented-encoding flag from a string-keyed hints map, accepting several value
 * forms, and falls back to level L and segmentation off. encode runs the contents through
 * fixContents, passes them to QrEncoder together with the map from buildHints, and then scales the
 * returned module matrix by a whole-number dot size inside a margin taken from hints. A null
 * encoder result or any exception produces an EncodeResult with zero size and no image.
 */
package com.syrovia.barcode.writer;

import android.text.TextUtils;

import com.syrovia.codec.ByteSink;
import com.syrovia.codec.HintKey;
import com.syrovia.codec.image.ModuleMatrix;
import com.syrovia.codec.qrcode.ecc.ErrorCorrectionLevel;
import com.syrovia.codec.qrcode.encoder.Matrix;
import com.syrovia.codec.qrcode.encoder.QrCodeResult;
import com.syrovia.codec.qrcode.encoder.QrEncoder;
import com.syrovia.common.BoolValue;
import com.syrovia.common.IntValue;
import com.syrovia.common.StringUtils;
import com.syrovia.common.TextOptions;

import java.util.Map;

/**
 * 这个类用来生成二维码的条码。
 */
public final class QRCodeWriter extends BaseWriter {
    /** 二维码的纠错模式 */
    private ErrorCorrectionLevel errorCorrectionLevel;
    /** 二维码是否使用分片编码模式 */
    private boolean encodingSegment;

    /**
     * Uses no hints, so the level is L and segmentation is off.
     */
    public QRCodeWriter() {
        this(null, null);
    }

    public QRCodeWriter(Map<String, Object> hints) {
        this(null, hints);
    }

    private QRCodeWriter(ErrorCorrectionLevel paramErrorCorrectionLevel,
            Map<String, Object> hints) {
        super(hints);

        // 从细节里获取纠错等级，可以是枚举值或其序号
        ErrorCorrectionLevel errorCorrectionLevel = paramErrorCorrectionLevel;
        if (hints != null) {
            Object textDetail = hints.get("ERROR_CORRECTION");
            if (textDetail instanceof ErrorCorrectionLevel) {
                errorCorrectionLevel = (ErrorCorrectionLevel) textDetail;
            } else if (textDetail instanceof Integer) {
                // The integer is used as an ordinal, so it must lie within the range of
                // ErrorCorrectionLevel.values().
                errorCorrectionLevel = ErrorCorrectionLevel.values()[((Integer) textDetail).intValue()];
            }
        }
        if (errorCorrectionLevel == null) {
            errorCorrectionLevel = ErrorCorrectionLevel.L;
        }
        this.errorCorrectionLevel = errorCorrectionLevel;

        // 从细节里获取是否使用分片编码，支持布尔、整数和字符串形式
        BoolValue encodingSegment = null;
        if (hints != null) {
            Object textDetail = hints.get("ENCODING_SEGMENT");
            if ((textDetail != null)) {
                if (textDetail instanceof BoolValue) {
                    // The value is copied into a new BoolValue instead of keeping the hint's
                    // object.
                    encodingSegment = new BoolValue(((BoolValue) textDetail).value);
                } else if (textDetail instanceof Boolean) {
                    encodingSegment = new BoolValue(((Boolean) textDetail).booleanValue());
                } else if (textDetail instanceof IntValue) {
                    encodingSegment = new BoolValue(((IntValue) textDetail).value != 0);
                } else if (textDetail instanceof Integer) {
                    encodingSegment = new BoolValue(((Integer) textDetail).intValue() != 0);
                } else if (textDetail instanceof StringUtils) {
                    StringUtils s = (StringUtils) textDetail;
                    if (!TextUtils.isEmpty(s.value)) {
                        // Text that is not a recognised boolean gives false, while empty text
                        // leaves the flag unset, which also ends as false.
                        encodingSegment = new BoolValue(BoolValue.parseBoolean(s.value, false));
                    }
                } else if (textDetail instanceof String) {
                    String s = ((String) textDetail).trim();
                    if (!TextUtils.isEmpty(s)) {
                        encodingSegment = new BoolValue(BoolValue.parseBoolean(s, false));
                    }
                }
            }
        }
        this.encodingSegment = encodingSegment == null ? false : encodingSegment.value;
    }

    @Override
    public final String fixContents(String contents) {
        if (TextUtils.isEmpty(contents)) {
            // TextUtils.isEmpty is also true for null, so null and empty contents both become a
            // single space and the encoder always gets at least one character.
            contents = " ";
        }
        return contents;
    }

    @Override
    public final Map<HintKey, Object> buildHints(String contents) {
        Map<HintKey, Object> hints = super.buildHints(contents);
        hints.remove("MARGIN");

        // 如果指定了二维码版本，则添加到条码细节里
        Object version = this.hints.get("QRCODE_VERSION");
        if (version != null) {
            hints.put(HintKey.QRCODE_VERSION, version);
        }
        // The level and flag chosen in the constructor override any entries that super.buildHints
        // may already have put under these keys.
        hints.put(HintKey.ERROR_CORRECTION, errorCorrectionLevel);
        hints.put(HintKey.ENCODING_SEGMENT, encodingSegment);
        return hints;
    }

    @Override
    public final EncodeResult encode(String contents, int width, int height) {
        // 根据指定的条码类型、条码数据、细节等参数，生成条码图片
        TextOptions textOptions = new TextOptions(ByteSink.QR_CODE, fixContents(contents));
        QrCodeResult result = null;
        try {
            // The encoder and the hints use the text held by textOptions, so the result describes
            // exactly the string that was encoded.
            contents = textOptions.text;
            result = QrEncoder.encode(contents, errorCorrectionLevel, buildHints(contents));
            if (result == null) {
                return new EncodeResult(textOptions, 0, 0, 0, 0, null);
            }

            // 读取边距大小
            Integer val = (Integer) hints.get("MARGIN");
            // A missing margin means no quiet zone around the symbol.
            int quietZone = val == null ? 0 : val.intValue();

            Matrix matrix = result.getMatrix();
            int matrixWidth = matrix.getWidth();
            int matrixHeight = matrix.getHeight();

            // The margin is added on both sides, so shifting left by one doubles it.
            int imageWidth = matrixWidth + (quietZone << 1);
            int imageHeight = matrixHeight + (quietZone << 1);

            // 点大小至少为1
            int dotSize = Math.max(1, Math.min(width / imageWidth, height / imageHeight));
            imageWidth *= dotSize;
            imageHeight *= dotSize;

            // 将矩阵编码转换成点阵
            quietZone *= dotSize;
            ModuleMatrix image = new ModuleMatrix(imageWidth, imageHeight);
            for (int i = 0, yt = quietZone; i < matrixHeight; i++, yt += dotSize) {
                for (int j = 0, xt = quietZone; j < matrixWidth; j++, xt += dotSize) {
                    // j is the column and i the row. Only modules equal to 1 are filled, and every
                    // other pixel is left unset.
                    if (matrix.get(j, i) == 1) {
                        image.setRegion(xt, yt, dotSize, dotSize);
                    }
                }
            }

            return new EncodeResult(textOptions, 0, 0, imageWidth, imageHeight, image);
        } catch (Exception e) {
            // An error is only printed, and control falls through to the empty result below.
            e.printStackTrace();
        } 

        return new EncodeResult(textOptions, 0, 0, 0, 0, null);
    }
}
