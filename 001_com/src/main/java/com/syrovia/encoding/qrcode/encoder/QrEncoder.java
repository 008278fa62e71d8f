/*
 * Converts this SDK's hint map into zxing's hint keys, then calls zxing's QR Encoder with the
 * given error correction level.
 */
package com.syrovia.encoding.qrcode.encoder;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;
import com.syrovia.encoding.EncodeHintType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Encodes a QR code with zxing, taking the writers' hints.
 */
public final class QrEncoder {
    private QrEncoder() {
    }

    /**
     * ENCODING_SEGMENT lets zxing split the contents into segments of different modes (its compact
     * mode); QRCODE_VERSION fixes the version.
     */
    public static QRCode encode(String contents, ErrorCorrectionLevel ecLevel, Map<EncodeHintType, Object> hints)
            throws WriterException {
        // A new map on each call leaves the caller's hints unchanged. MARGIN and ERROR_CORRECTION
        // are not copied, and the level comes only from ecLevel.
        Map<com.google.zxing.EncodeHintType, Object> zxingHints = new EnumMap<>(com.google.zxing.EncodeHintType.class);
        if (hints != null) {
            Object value = hints.get(EncodeHintType.CHARACTER_SET);
            // toString lets a StringValue stand in for the charset name.
            if (value != null) zxingHints.put(com.google.zxing.EncodeHintType.CHARACTER_SET, value.toString());
            value = hints.get(EncodeHintType.QRCODE_VERSION);
            // An Integer 7 becomes "7", a string zxing accepts for QR_VERSION.
            if (value != null) zxingHints.put(com.google.zxing.EncodeHintType.QR_VERSION, value.toString());
            // Only Boolean TRUE turns compact mode on; the string "true" does not.
            if (Boolean.TRUE.equals(hints.get(EncodeHintType.ENCODING_SEGMENT))) {
                zxingHints.put(com.google.zxing.EncodeHintType.QR_COMPACT, Boolean.TRUE);
            }
        }
        return Encoder.encode(contents, ecLevel, zxingHints);
    }
}
