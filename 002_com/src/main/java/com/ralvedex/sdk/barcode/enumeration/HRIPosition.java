/*
 * Lists where the human-readable barcode text goes, from none to right-aligned, each as an int
 * code 0 to 3 stored in a public field and returned by getType.
 */
package com.ralvedex.sdk.barcode.enumeration;

public enum HRIPosition {
    //不印刷
    None(0),
    //左对齐
    AlignLeft(1),
    //中间对齐
    AlignCenter(2),
    //右对齐
    AlignRight(3);


    public final int type;

    HRIPosition(int type) {
        this.type = type;
    }

    public int getType(){
        return this.type;
    }
}
