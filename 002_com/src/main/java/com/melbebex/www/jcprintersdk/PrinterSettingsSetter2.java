/*
 * Adds nothing to PrinterSettingsSetter; the version goes straight to its constructor.
 */
package com.melbebex.www.jcprintersdk;

/**
 * The settings of PrinterSettingsSetter, for the printers of PrinterVersionFactoryV2.
 */
public class PrinterSettingsSetter2 extends PrinterSettingsSetter {

    public PrinterSettingsSetter2(int version) {
        super(version);
    }
}
