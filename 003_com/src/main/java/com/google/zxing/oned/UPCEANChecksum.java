/*
 * Sits in zxing's oned package so that it can reach the package-private UPC/EAN check digit
 * method. It passes the string and any FormatException through unchanged.
 */
package com.google.zxing.oned;

import com.google.zxing.FormatException;

/**
 * Opens zxing's package-private UPC/EAN check digit (UPCEANReader.getStandardUPCEANChecksum) to the
 * barcode utilities of the SDK, which call it under that name.
 */
public final class UPCEANChecksum {

    private UPCEANChecksum() {
    }

    public static int getStandardUPCEANChecksum(CharSequence s) throws FormatException {
        return UPCEANReader.getStandardUPCEANChecksum(s);
    }
}
