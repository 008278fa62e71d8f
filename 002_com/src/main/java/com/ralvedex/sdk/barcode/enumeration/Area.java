/*
 * Three positions, Left, Middle and Right, each holding an int code 0 to 2 that getArea returns.
 */
package com.ralvedex.sdk.barcode.enumeration;

public enum Area {
    Left(0),Middle(1),Right(2);

    private final int area;

    Area(int area) {
        this.area = area;
    }

    public int getArea(){
        return this.area;
    }
}
