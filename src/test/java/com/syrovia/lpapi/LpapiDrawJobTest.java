package com.syrovia.lpapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Reader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The LPAPI drawing job: a label drawn in millimetres becomes page bitmaps at the printer's
 * resolution (committing such a job is JCPrinterTest's path).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LpapiDrawJobTest {

    @Test
    public void aDrawnLabelBecomesItsPages() {
        LPAPI api = LPAPI.Factory.createInstance();
        // 48 x 30 mm at 203 dpi (about 8 dots a mm)
        assertTrue(api.startJob(48, 30, 0));
        assertTrue(api.draw2DQRCode("HELLO", 2, 2, 20));
        assertTrue(api.drawText("Label", 24, 2, 22, 6, 4));
        api.endJob();
        List<Bitmap> pages = api.getJobPages();
        assertEquals(1, pages.size());
        Bitmap page = pages.get(0);
        assertEquals(383, page.getWidth());
        assertEquals(239, page.getHeight());
        // the QR code's top left finder starts 2 mm in
        assertEquals(Color.BLACK, page.getPixel(18, 18));
        assertEquals(Color.WHITE, page.getPixel(8, 8));
        api.quit();
    }

    @Test
    public void aPdf417IsDrawnAsPdf417() throws Exception {
        LPAPI api = LPAPI.Factory.createInstance();
        assertTrue(api.startJob(48, 30, 0));
        assertTrue(api.draw2DPdf417("Label 417", 2, 2, 40, 20));
        api.endJob();
        Bitmap page = api.getJobPages().get(0);
        int[] pixels = new int[page.getWidth() * page.getHeight()];
        page.getPixels(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(page.getWidth(), page.getHeight(), pixels)));
        assertEquals("Label 417", new PDF417Reader().decode(image).getText());
        api.quit();
    }

    @Test
    public void aRectangleOutlineLiesOnItsEdgesOnEverySide() {
        LPAPI api = LPAPI.Factory.createInstance();
        assertTrue(api.startJob(48, 30, 0));
        // 10 to 30 mm across, 10 to 20 mm down, a 1 mm pen centred on each edge
        assertTrue(api.drawRectangle(10, 10, 20, 10, 1));
        api.endJob();
        Bitmap page = api.getJobPages().get(0);
        assertEquals(Color.BLACK, page.getPixel(78, 120));   // 9.75 mm, outside the left edge
        assertEquals(Color.BLACK, page.getPixel(241, 120));  // 30.2 mm, outside the right edge
        assertEquals(Color.BLACK, page.getPixel(160, 161));  // 20.2 mm, outside the bottom edge
        api.quit();
    }
}
