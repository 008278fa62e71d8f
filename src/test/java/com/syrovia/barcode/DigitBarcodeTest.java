package com.syrovia.barcode;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The 1D encoders zxing lacks: interleaved digit pairs (bars from the first digit, spaces from
 * the second, wide = 2 modules) and the check digits that complete ITF-14 and UPC-A contents.
 */
@RunWith(RobolectricTestRunner.class)
public class DigitBarcodeTest {

    private static String modules(boolean[] bits) {
        StringBuilder s = new StringBuilder();
        for (boolean b : bits) {
            s.append(b ? '1' : '0');
        }
        return s.toString();
    }

    @Test
    public void itfInterleavesDigitPairs() {
        // start 1111, pair "12" = bars 2,1,1,1,2 with spaces 1,2,1,1,2, stop 2,1,1
        assertEquals("1010" + "11010010101100" + "1101", modules(new DigitBarcodeEncoder().encode("12")));
    }

    @Test
    public void checkDigitsCompleteTheContents() {
        assertEquals("00000000001236", new DigitBarcodeEncoder.Itf14Encoder().buildResult("123").name);
        UpcAEncoder upcA = new UpcAEncoder();
        // a wrong check digit is replaced
        assertEquals("036000291452", upcA.buildResult("036000291459").name);
    }
}
