/*
 * Keeps a PrintSourceList page and its option Bundle for encoding into printer packages.
 * getPackages returns null in every case, so a caller always gets no package chain from it.
 */
package com.syrovia.printer;

import android.os.Bundle;

import com.syrovia.data.PackageBuffer;

/**
 * Encodes a print source given as content (print(PrintSourceList, ...)) into printer packages.
 * PrintSourceList declares no content and nothing in the SDK implements it, so there is nothing to
 * encode: getPackages gives null and DzPrinter fails the job as it does for any content it can't
 * encode.
 */
final class TextPageEncoder {
    private final PrintSourceList page;
    private final Bundle options;

    TextPageEncoder(PrintSourceList page, Bundle options) {
        this.page = page;
        this.options = options;
    }

    PackageBuffer.PackageChain getPackages() {
        return null;
    }
}
