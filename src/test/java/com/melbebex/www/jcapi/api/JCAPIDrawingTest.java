package com.melbebex.www.jcapi.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** JCAPI's label drawing: millimetres at 8 dots each, and each item kept in its box. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JCAPIDrawingTest {

    @Test
    public void barcodeAndTextStayInTheirBoxesAndABarcodeAsWideAsThePageIsLeftOut() {
        JCAPI api = JCAPI.getInstance(RuntimeEnvironment.getApplication(), new JCAPI.CallBack() {
            public void onConnectSuccess() { }
            public void onConnectFail() { }
            public void disConnect() { }
            public void onAbnormalResponse(int code) { }
            public void electricityChange(int level) { }
        });
        // Code 128 of 8 digits: start, 4 pairs, check and stop modules.
        assertEquals(79, api.getBarCodeStandardWidth("12345678", 20));
        assertEquals(-1, api.getBarCodeStandardWidth("12ab", 23));

        api.startJob(40, 30, 0, 1);
        api.startPage();
        api.drawBarCode("12345678", 20, 2, 2, 30, 10, 0, 0, 0);
        api.drawText("ABCDEFGHIJKLMNOP", 2, 12, 10, 8, 3, 0, 1f, 0, 0, 0, false, Typeface.DEFAULT);
        api.drawBarCode("12345678", 20, 0, 21, 40, 5, 0, 0, 0);
        api.endPage();
        Bitmap page = api.printPreview(0);

        assertEquals(320, page.getWidth());
        assertEquals(240, page.getHeight());
        int[] bars = darkBox(page, 0, 96);
        assertEquals(16, bars[0]);
        assertTrue(bars[1] > 16 + 240 - 8 && bars[1] < 16 + 240);
        assertArrayEquals(new int[]{16, 16 + 80 - 1}, new int[]{bars[2], bars[3]});
        int[] text = darkBox(page, 96, 168);
        assertTrue(text[0] >= 16 && text[1] < 16 + 80);
        assertTrue(text[2] > 96 + 8 && text[3] < 160 - 8);
        assertNull(darkBox(page, 168, 240));
    }

    /** left, right, top, bottom of the dark pixels in rows from..to, or null. */
    private static int[] darkBox(Bitmap page, int from, int to) {
        int[] box = null;
        for (int y = from; y < to; y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                if (Color.red(page.getPixel(x, y)) < 128) {
                    if (box == null) {
                        box = new int[]{x, x, y, y};
                    }
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.max(box[1], x);
                    box[3] = y;
                }
            }
        }
        return box;
    }
}
