/*
 * Adds nothing to VolumeAwarePrinterInfoGetter beyond passing the version on.
 */
package com.melbebex.www.jcprintersdk;

public class ProtocolV1Variant extends VolumeAwarePrinterInfoGetter {

    public ProtocolV1Variant(int version) {
        super(version);
    }
}
