package com.syrovia.printer;

import com.syrovia.common.R;

/**
 * The string resources that configure how printers are recognised by their names.
 */
public final class PrinterStrings {
    /** Names of the LSPP printers, separated by '|', ';' or ','. */
    public static final int lsppPrinterNames = R.string.lspp_printer_names;
    /** Allowed ("+X" or "X") and denied ("-X") name prefixes, separated likewise. */
    public static final int printerNameFilters = R.string.printer_name_filters;

    private PrinterStrings() {
    }
}
