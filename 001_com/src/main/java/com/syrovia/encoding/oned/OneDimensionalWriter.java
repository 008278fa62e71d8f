package com.syrovia.encoding.oned;

import android.text.TextUtils;

import com.google.zxing.FormatException;
import com.google.zxing.oned.UPCEANChecksum;
import com.syrovia.common.Settings;
import com.syrovia.encoding.BarcodeFormat;

/**
 * Encodes one format of linear barcode into its modules.
 */
public abstract class OneDimensionalWriter {
    protected final BarcodeFormat format;

    protected OneDimensionalWriter(BarcodeFormat format) {
        this.format = format;
    }

    /**
     * @return the modules from start to stop pattern, without quiet zones (true = bar)
     */
    public abstract boolean[] encodeBits(String contents);

    /**
     * @return the contents as this format writes them, in {@link Settings#name}
     */
    public Settings normalize(String contents) {
        return new Settings(format, contents);
    }

    /**
     * UPC/EAN contents: digits padded with leading zeros to dataLength, then the check digit is
     * appended, or replaced when it is wrong. Other contents are left to the encoder to refuse.
     */
    protected final Settings normalizeWithCheckDigit(String contents, int dataLength) {
        if (contents.length() > dataLength + 1) contents = contents.substring(0, dataLength + 1);
        if (TextUtils.isEmpty(contents) || !TextUtils.isDigitsOnly(contents)) return new Settings(format, contents);
        String data = contents.length() <= dataLength ? contents : contents.substring(0, dataLength);
        while (data.length() < dataLength) data = "0" + data;
        try {
            return new Settings(format, data + UPCEANChecksum.getStandardUPCEANChecksum(data));
        } catch (FormatException e) {
            return new Settings(format, contents);
        }
    }
}
