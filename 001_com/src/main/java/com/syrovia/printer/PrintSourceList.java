package com.syrovia.printer;

/**
 * A print job given as content that the printer object encodes itself, rather than as bitmaps
 * ({@link IDzPrinter#print(PrintSourceList, android.os.Bundle)}).
 */
public interface PrintSourceList {
}
