package com.syrovia.encoding;

/**
 * The keys of the encoder settings that the barcode writers hand to the encoders.
 */
public enum EncodeHintType {
    /** Quiet zone in modules (Integer). */
    MARGIN,
    /** Character set of the contents (String). */
    CHARACTER_SET,
    /** Error correction level of a QR code (zxing ErrorCorrectionLevel). */
    ERROR_CORRECTION,
    /** QR code version (Integer or String). */
    QRCODE_VERSION,
    /** Whether the contents may be split into segments of different modes (Boolean). */
    ENCODING_SEGMENT,
}
