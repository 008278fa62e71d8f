/*
 * Collects the resource ids of the strings that tune printer recognition, reconnection, debugging,
 * permission prompts and bitmap sending. Only int ids are held here, never the texts themselves.
 */
package com.syrovia.printer;

import com.syrovia.common.R;

/**
 * The string resources that configure the printer object and how printers are recognised by their
 * names.
 */
public final class PrinterStrings {
    /** Names of the LSPP printers, separated by '|', ';' or ','. */
    public static final int lsppPrinterNames = R.string.lspp_printer_names;
    /** Allowed ("+X" or "X") and denied ("-X") name prefixes, separated likewise. */
    public static final int printerNameFilters = R.string.printer_name_filters;
    /** Debug mode of the printer object ("true"/"false"). */
    public static final int debugMode = R.string.printer_debug_mode;
    /** Whether a lost printer is connected again ("true"/"false"). */
    public static final int autoReconnect = R.string.printer_auto_reconnect;
    /** The MAC address prefix of BLE printers. */
    public static final int blePrefix = R.string.printer_ble_prefix;
    /** Why the storage and the location permissions are asked for. */
    public static final int storagePermissionTip = R.string.storage_permission_tip;
    public static final int locationPermissionTip = R.string.location_permission_tip;
    /** Whether bitmaps are sent run-length encoded ("true"/"false"). */
    public static final int rleBitmap = R.string.printer_rle_bitmap;

    /**
     * Private constructor: the class only holds constants.
     */
    private PrinterStrings() {
    }
}
