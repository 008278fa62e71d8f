/*
 * Print direction: normal, or turned by 180 degrees.
 */
package com.ralvedex.sdk.barcode.enumeration;

public enum PrinterDirection {
    Normal, Rotation180
}
