/*
 * Tests BarCodeUtil.getCheckNumber and barcodeFormatCheck: check digits per format, and one status
 * code for each kind of bad input.
 */
package com.melbebex.www.jcprintersdk.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The barcode content checks: UPC/EAN check digits (through zxing's checksum) and the status codes
 * that JcImageSdkApi.barcodeFormatCheck hands back to PrinterApi.checkBarcodeContent.
 */
@RunWith(RobolectricTestRunner.class)
public class BarCodeUtilTest {

    @Test
    public void checkDigitsOfEanAndUpc() {
        // EAN-13 weights digits 1 and 3 from the left: 6+0+2+4+6+8 = 26, plus 3*(9+1+3+5+7+9) =
        // 102, gives 128, so the check digit is 2. For EAN-8, 9638507 weighted 3,1,3,... gives 86,
        // so the check digit is 4.
        assertEquals(2, BarCodeUtil.getCheckNumber(BarCodeUtil.BARCODE_TYPE_EAN13, "690123456789"));
        assertEquals(4, BarCodeUtil.getCheckNumber(BarCodeUtil.BARCODE_TYPE_EAN8, "9638507"));
        // UPC-E 0123456 is checked on its UPC-A form 01234500006
        assertEquals(5, BarCodeUtil.getCheckNumber(BarCodeUtil.BARCODE_TYPE_UPC_E, "0123456"));
        // Five digits is too short for EAN-13, giving -1.
        assertEquals(-1, BarCodeUtil.getCheckNumber(BarCodeUtil.BARCODE_TYPE_EAN13, "12345"));
    }

    @Test
    public void formatCheckStatusCodes() {
        // 0 means valid, 1 a wrong check digit (2 is correct here), 2 a non-digit, 4 null
        // contents, and -1 an unknown type.
        assertEquals(0, BarCodeUtil.barcodeFormatCheck(BarCodeUtil.BARCODE_TYPE_EAN13, "6901234567892"));
        assertEquals(1, BarCodeUtil.barcodeFormatCheck(BarCodeUtil.BARCODE_TYPE_EAN13, "6901234567891"));
        assertEquals(2, BarCodeUtil.barcodeFormatCheck(BarCodeUtil.BARCODE_TYPE_EAN13, "69012345678A2"));
        assertEquals(1, BarCodeUtil.barcodeFormatCheck(BarCodeUtil.BARCODE_TYPE_UPC_E, "1123456"));
        assertEquals(4, BarCodeUtil.barcodeFormatCheck(BarCodeUtil.BARCODE_TYPE_EAN13, null));
        assertEquals(-1, BarCodeUtil.barcodeFormatCheck(99, "123"));
    }
}
