/*
 * Forwards a PackageReader's decoded packages and text commands to the CommandStreamReader that
 * created it, so that the stream reader receives both callbacks.
 */
package com.syrovia.bluetooth;

import com.syrovia.data.DzPackage;

final class CommandPackageReader extends PackageReader {
    private CommandStreamReader host;

    public CommandPackageReader(CommandStreamReader owner) {
        super();
        this.host = owner;
    }

    @Override
    public final void onPackage(DzPackage pkg) {
        this.host.onPackage(pkg);
    }

    @Override
    public final void onCommand(String cmd) {
        this.host.onCommand(cmd);
    }
}
