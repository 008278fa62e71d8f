package com.syrovia.bluetooth;

import com.syrovia.data.DzPackage;

/**
 * Passes only data packages and text to the wrapped callback; other callbacks keep
 * PrinterCallbackBase behaviour.
 */
public final class CallbackForwarder extends PrinterCallbackBase {
    private PrinterCallback target;

    public CallbackForwarder(PrinterCallback target) {
        this.target = target;
    }

    @Override
    public final void onData(DzPackage dp) {
        this.target.onData(dp);
    }

    @Override
    public final void onText(String text) {
        this.target.onText(text);
    }
}
