/*
 * Tests LinearBarcodeWriter and QrCodeWriter through encode. settings.name holds the contents as
 * completed for the format, and matrix and width hold the modules. UPC/EAN contents gain or get a
 * corrected check digit, ITF gets an even digit count, and contents a format refuses are encoded
 * as Code 128.
 */
package com.syrovia.barcode.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrovia.encoding.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * The writers the label renderer draws barcodes with: contents checked and completed per format,
 * and encoded into modules.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeWriterTest {

    /**
     * Builds a writer with null hints and reads the result's name, width and matrix.
     */
    private static EncodeResult linear(BarcodeFormat format, String contents) {
        return new LinearBarcodeWriter(format, null).encode(contents, 0, 0);
    }

    @Test
    public void upcEanContentsGetTheirCheckDigit() {
        EncodeResult result = linear(BarcodeFormat.EAN_13, "690123456789");
        assertEquals("6901234567892", result.settings.name);
        // EAN-13 is 3 + 42 + 5 + 42 + 3 = 95 modules.
        assertEquals(95, result.width);
        // a wrong check digit is replaced, a short code padded
        assertEquals("6901234567892", linear(BarcodeFormat.EAN_13, "6901234567890").settings.name);
        // "1" is padded to 0000001. Weighted 3,1,3,... the sum is 3, so the check digit is 7.
        assertEquals("00000017", linear(BarcodeFormat.EAN_8, "1").settings.name);
        // 3*(0+6+0+2+1+5) = 42, plus 3+0+0+9+4 = 16, gives 58, so the check digit is 2. The second
        // line shows a wrong final 9 being replaced by it.
        assertEquals("036000291452", linear(BarcodeFormat.UPC_A, "03600029145").settings.name);
        assertEquals("036000291452", linear(BarcodeFormat.UPC_A, "036000291459").settings.name);
    }

    @Test
    public void itfWritesDigitPairs() {
        // an odd count gets a leading zero
        assertEquals("0123", linear(BarcodeFormat.ITF, "123").settings.name);
        // start 1010, pair "12": bars 2,1,1,1,2 with spaces 1,2,1,1,2 (wide = 2 modules), stop 1101
        EncodeResult pair = linear(BarcodeFormat.ITF, "12");
        // Row 0 of the matrix is read into a string of '1' for set modules, 22 in all.
        StringBuilder modules = new StringBuilder();
        for (int x = 0; x < pair.width; x++) {
            modules.append(pair.matrix.get(x, 0) ? '1' : '0');
        }
        assertEquals("1010" + "11010010101100" + "1101", modules.toString());
    }

    @Test
    public void contentsAFormatRefusesAreWrittenAsCode128() {
        EncodeResult result = linear(BarcodeFormat.EAN_13, "ABC");
        assertEquals("ABC", result.settings.name);
        // start, 3 symbols, check symbol: 11 modules each; stop 13
        assertEquals(11 * 5 + 13, result.width);
        assertTrue(result.matrix.get(0, 0));
    }

    @Test
    public void qrCodeHasItsQuietZone() {
        Map<String, Object> hints = new HashMap<>();
        // MARGIN gives the quiet zone in modules on each side.
        hints.put("MARGIN", 2);
        EncodeResult result = new QrCodeWriter(hints).encode("HELLO", 0, 0);
        // version 1 is 21 modules, plus 2 on each side
        assertEquals(25, result.width);
        assertEquals(25, result.matrix.getHeight());
        // (0,0) lies in the quiet zone. (2,2) is the corner of the top-left finder pattern. (9,2)
        // is symbol column 7 of row 0, the light separator beside that finder pattern.
        assertFalse(result.matrix.get(0, 0));
        assertTrue(result.matrix.get(2, 2));
        assertFalse(result.matrix.get(9, 2));
        assertEquals("HELLO", result.settings.name);
    }
}
