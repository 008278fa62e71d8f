package com.syrovia.bluetooth;

import com.syrovia.data.DzPackage;

/**
 * Passes only data packages and text to the wrapped callback; other callbacks keep
 * PackageReader behaviour.
 */
public final class CallbackForwarder extends PackageReader {
    private CommandStreamReader target;

    public CallbackForwarder(CommandStreamReader target) {
        this.target = target;
    }

    @Override
    public final void onPackage(DzPackage dp) {
        this.target.onPackage(dp);
    }

    @Override
    public final void onCommand(String text) {
        this.target.onCommand(text);
    }
}
