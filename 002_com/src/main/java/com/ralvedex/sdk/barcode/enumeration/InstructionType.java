/*
 * Five instruction types, each tied to an int code 0 to 4 that is kept in a public final field and
 * returned by getType.
 */
package com.ralvedex.sdk.barcode.enumeration;

public enum InstructionType {
    BPLZ(0),
    BPLE(1),
    BPLT(2),
    BPLC(3),
    BPLA(4);

    public final int instructionType;

    private InstructionType(int instructionType) {
        this.instructionType = instructionType;
    }

    public int getType() {
        return this.instructionType;
    }

}
