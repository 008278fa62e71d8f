/*
 * Checked exception whose only content is the message passed in.
 */
package com.ralvedex.sdk.exception;

public class BarFunctionNoSupportException extends Exception {
    public BarFunctionNoSupportException(String message) {
        super(message);
    }
}
