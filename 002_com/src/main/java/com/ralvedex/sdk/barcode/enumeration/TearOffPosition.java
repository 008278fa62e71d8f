package com.ralvedex.sdk.barcode.enumeration;

public enum TearOffPosition {

    //L540
    BTP_L540_Postion,
    //L520
    BTP_L520_Postion,
    //3200E
    BTP_3200E_Postion,
    //3300E
    BTP_3300E_Postion,
    //2200E
    BTP_2200E_Postion,
    //2300E
    BTP_2300E_Postion,
    //6200I
    BTP_6200I_Postion

}
