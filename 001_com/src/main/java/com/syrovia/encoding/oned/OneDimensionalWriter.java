/*
 * Base for linear writers that zxing encodes: a subclass fixes its format and implements encode.
 * By default buildResult wraps the contents unchanged in Settings tagged with that format.
 */
package com.syrovia.encoding.oned;

import android.text.TextUtils;

import com.google.zxing.FormatException;
import com.google.zxing.oned.UPCEANChecksum;
import com.syrovia.barcode.BarcodeEncoder;
import com.syrovia.common.Settings;
import com.syrovia.encoding.BarcodeFormat;

/**
 * An encoder of one linear barcode format that zxing encodes; the formats zxing lacks have their
 * own {@link BarcodeEncoder}s in com.syrovia.barcode.
 */
public abstract class OneDimensionalWriter extends BarcodeEncoder {
    protected final BarcodeFormat format;

    protected OneDimensionalWriter(BarcodeFormat format) {
        this.format = format;
    }

    /**
     * @return the contents as this format writes them, in {@link Settings#name}
     */
    @Override
    public Settings buildResult(String contents) {
        return new Settings(format, contents);
    }

    /**
     * UPC/EAN contents: digits padded with leading zeros to dataLength, then the check digit is
     * appended, or replaced when it is wrong. Other contents are left to the encoder to refuse.
     */
    protected final Settings normalizeWithCheckDigit(String contents, int dataLength) {
        // Cut to the data plus one check digit first; e.g. 14 digits for EAN-13 keep the first 13.
        if (contents.length() > dataLength + 1) contents = contents.substring(0, dataLength + 1);
        if (TextUtils.isEmpty(contents) || !TextUtils.isDigitsOnly(contents)) return new Settings(format, contents);
        // A check digit already given is dropped and recomputed; e.g. EAN-8 "123" becomes
        // "0000123", then "00001236".
        String data = contents.length() <= dataLength ? contents : contents.substring(0, dataLength);
        while (data.length() < dataLength) data = "0" + data;
        try {
            return new Settings(format, data + UPCEANChecksum.getStandardUPCEANChecksum(data));
        } catch (FormatException e) {
            // If the checksum cannot be computed, the cut contents go back unchanged.
            return new Settings(format, contents);
        }
    }
}
