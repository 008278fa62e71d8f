/*
 * Feeds every byte from ByteStreamReader's onByte into a private PackageReader; decoded packages
 * and commands come back through the abstract onPackage and onCommand via CommandPackageReader,
 * and setFilter passes a filter to that reader.
 */
package com.syrovia.bluetooth;

import java.io.InputStream;

import com.syrovia.data.DzPackage;

public abstract class CommandStreamReader extends ByteStreamReader {
    public abstract void onPackage(DzPackage pkg);

    public abstract void onCommand(String cmd);


    public CommandStreamReader(InputStream reader) {
        super(reader);
    }

    private PackageReader reader = new CommandPackageReader(this);

    public final void setFilter(PackageReader.PackageFilter filter) {
        this.reader.setFilter(filter);
    }

    @Override
    public final void onByte(byte b) {
        this.reader.receiveByte(b);
    }
}
