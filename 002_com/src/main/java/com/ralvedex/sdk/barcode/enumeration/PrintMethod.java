package com.ralvedex.sdk.barcode.enumeration;

public enum PrintMethod {
    // Direct Thermal.
    DirectThermal(0),
    // Thermal Transfer.
    ThermalTransfer(1),
    // Want to use printer default configuration.
    Default(2);

    private final int printType;

    private PrintMethod(int printType) {
        this.printType = printType;
    }

    public int getPrintType(){
        return this.printType;
    }
}
