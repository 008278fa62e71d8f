/*
 * Five paper output modes, from Rewind to Default, each carrying an int code 0 to 4 that
 * getOutPaperType returns.
 */
package com.ralvedex.sdk.barcode.enumeration;

public enum PrintMode {
    Rewind(0),
    TearOff(1),
    PeelOff(2),
    Cutter(3),
    Default(4);

    private final int paperType;

    PrintMode(int paperType) {
        this.paperType = paperType;
    }

    public int getOutPaperType() {
        return this.paperType;
    }
}
