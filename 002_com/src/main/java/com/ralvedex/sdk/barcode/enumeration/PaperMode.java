/*
 * The paper modes: continuous, web sensing or mark sensing.
 */
package com.ralvedex.sdk.barcode.enumeration;

public enum PaperMode {
    Continue, WebSensing, MarkSensing
}
