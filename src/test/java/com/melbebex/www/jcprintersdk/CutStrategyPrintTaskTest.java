package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Page rules of part 005's print tasks: the both-sides cut of the 96- and 384-dot heads and the
 * page a 384-dot task builds from an ARGB image or a label bitmap.
 */
@RunWith(RobolectricTestRunner.class)
public class CutStrategyPrintTaskTest {

    @Test
    public void bothSidesCutTrimsEvenlyAndGapLabelsKeepOneMillimetre() {
        // 96-dot head: a 100-dot page loses 2 dots on each side; turned pages trim across their height
        assertArrayEquals(new int[]{0, 2, 0, 2}, BothSideCutStrategy.getInstance().getMargins(0, 0, 100, 40));
        assertArrayEquals(new int[]{0, 2, 0, 2}, BothSideCutStrategy.getInstance().getMargins(0, 90, 40, 100));
        // 384-dot head: gap labels (type 2) keep 1 mm (8 dots) at the bottom, others none
        assertArrayEquals(new int[]{0, 3, 8, 3}, PrintTaskV3.getInstance().getMargins(2, 0, 390, 40));
        assertArrayEquals(new int[]{0, 0, 0, 0}, PrintTaskV3.getInstance().getMargins(1, 0, 384, 40));
    }

    @Test
    public void thermalTaskCropsToTheHeadAndWhitensThePadding() {
        // 386 x 10 black ARGB page on gap labels: 2 dots cut on the right, 8 rows (1 mm) at the
        // bottom, and a 1-row top padding printed white
        byte[] argb = new byte[386 * 10 * 4];
        for (int i = 0; i < argb.length; i += 4) {
            argb[i] = (byte) 0xFF;
        }
        PageData page = (PageData) ThermalPrintTask.getInstance().generatePageData(2, argb, 386, 10, 1, 0, 0, 0, 0);
        assertEquals(2, page.widthDots);
        assertEquals(384, page.heightDots);
        assertEquals(768, page.bytes.length);
        byte[] white = new byte[384];
        Arrays.fill(white, (byte) 0xFF);
        assertArrayEquals(white, Arrays.copyOfRange(page.bytes, 0, 384));
        assertArrayEquals(new byte[384], Arrays.copyOfRange(page.bytes, 384, 768));
    }

    @Test
    public void labelBitmapBecomesAPageWithItsMarginsWhite() {
        // 30 x 20 mm label (240 x 160 dots), its two top rows black
        Bitmap label = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
        label.eraseColor(Color.WHITE);
        for (int x = 0; x < 240; x++) {
            label.setPixel(x, 0, Color.BLACK);
            label.setPixel(x, 1, Color.BLACK);
        }
        // a 1-dot top margin whitens the first row only
        PageData page = (PageData) new ThermalPrintTask().generatePageData(0, label, 30, 20, 1, 1, 0, 0, 0);
        assertEquals(160, page.widthDots);
        assertEquals(240, page.heightDots);
        assertEquals((byte) 0xFF, page.bytes[10]);
        assertEquals(0, page.bytes[240 + 10]);
    }
}
