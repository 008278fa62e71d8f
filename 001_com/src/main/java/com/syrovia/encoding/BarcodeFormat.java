/*
 * The symbologies the writers can produce; each constant can own the Settings that carry its
 * contents.
 */
package com.syrovia.encoding;

import com.syrovia.data.SettingsOwner;

/**
 * 条码格式。
 */
public enum BarcodeFormat implements SettingsOwner {
    UPC_A,
    UPC_E,
    EAN_13,
    EAN_8,
    CODE_39,
    ECODE_39,
    ITF,
    ITF_14,
    ISBN,
    CODABAR,
    CODE_93,
    CODE_128,
    CHINA_POST,
    MATRIX_25,
    INDUSTRIAL_25,
    PDF_417,
    QR_CODE
}
