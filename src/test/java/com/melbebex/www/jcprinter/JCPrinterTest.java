/*
 * Checks JCPrinter's static entry points: isSupported maps a printer name to a back-end number,
 * and two print tests open a printer by name and MAC, send a PNG through printerResources, then
 * read back what StandInLabelPrinter or StandInZpPrinter received. In the LPAPI test, openPrinter
 * runs on a side thread while the test steps the main looper, because the link comes up on that
 * looper; the zp test opens the printer directly. Both tests close through JCPrinter.closed and
 * check that isPrinterConnected turns false.
 */
package com.melbebex.www.jcprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import standin.StandInBluetoothDevice;
import standin.StandInLabelPrinter;
import standin.StandInZpPrinter;
import talsaLin.talsaLin.zpBluetoothPrinter;

/** The static facade: the printer's name picks the back-end, and a bitmap label is printed on it. */
@RunWith(RobolectricTestRunner.class)
public class JCPrinterTest {

    @Test
    public void namesPickTheBackEnd() {
        assertEquals(1, JCPrinter.isSupported("B21S-123456789012"));
        assertEquals(1, JCPrinter.isSupported("t1-12345678"));
        assertEquals(1, JCPrinter.isSupported("JC-M90-12345678"));
        assertEquals(2, JCPrinter.isSupported("B3_1234L"));
        assertEquals(0, JCPrinter.isSupported("B21-1234567"));
    }

    @Test
    @Config(shadows = StandInBluetoothDevice.class)
    public void aBitmapLabelIsPrintedOnTheNamedLpapiPrinter() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        // The app is in the foreground: DzPrinter drops an idle link of a hidden app.
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo("app", Process.myPid(), null);
        app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(app));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // 203 dpi is the resolution behind the page-height check further down.
        StandInLabelPrinter printer = new StandInLabelPrinter("B21-10515678", "00:11:22:33:44:99", 203, 384);
        BluetoothDevice device = adapter.getRemoteDevice(printer.mac);
        shadowOf(device).setName(printer.name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // The device carries the printer's name, is bonded and is listed among the adapter's
        // bonded devices.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        printer.attachBluetooth(printer.mac);

        // JCPrinter is set up with the context before any name lookup or open.
        JCPrinter.init(context);
        assertEquals(1, JCPrinter.isSupported(printer.name));
        // openPrinter waits for the link, which the main looper brings up: it runs beside it.
        FutureTask<Boolean> open = new FutureTask<>(() -> JCPrinter.openPrinter(printer.name, printer.mac, context));
        Thread opener = new Thread(open);
        opener.setDaemon(true);
        opener.start();
        // Each round sleeps 20 ms and runs 20 ms of the main looper, for up to about 10 seconds.
        for (int i = 0; i < 500 && !open.isDone(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // get rethrows anything openPrinter threw, and fails if it has not finished within a
        // second.
        assertTrue(open.get(1, TimeUnit.SECONDS));
        assertTrue(JCPrinter.isPrinterConnected(context));
        Bitmap label = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        label.eraseColor(Color.WHITE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the printer receives the white bitmap unchanged.
        label.compress(Bitmap.CompressFormat.PNG, 100, png);

        assertEquals("SUCCESS", JCPrinter.printerResources(40, 30, 0,
                new ByteArrayInputStream(png.toByteArray()), 1, context));
        // The page reaches the printer some time after printerResources returns, so the test waits
        // until a page height is recorded.
        for (int i = 0; i < 500 && printer.pageHeights.isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // 30 mm at the printer's 203 dpi, whole dots
        assertEquals(Collections.singletonList(30 * 203 * 10 / 254), printer.pageHeights);
        // closing also closes the zp back-end, which this app never opened (its socket is static:
        // another test's is dropped); the state of the LPAPI printer follows on the main looper
        ReflectionHelpers.setStaticField(zpBluetoothPrinter.class, "mySocket", null);
        JCPrinter.closed();
        // The disconnect is seen only after the main looper has run.
        for (int i = 0; i < 500 && JCPrinter.isPrinterConnected(context); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertFalse(JCPrinter.isPrinterConnected(context));
    }

    /**
     * On a zp printer the label is drawn 8 dots per mm, 4 dots right and 8 dots up on a page that
     * much wider and shorter, and fed to the black mark for gap type 2.
     */
    @Test
    @Config(shadows = StandInBluetoothDevice.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBitmapLabelIsPrintedOnTheNamedZpPrinter() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        // The zp path needs only an enabled adapter: no foreground process, bonding or looper
        // stepping.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String mac = "DC:0D:30:00:01:B3";
        StandInZpPrinter printer = new StandInZpPrinter();
        printer.attachBluetooth(mac);
        Bitmap label = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        label.eraseColor(Color.WHITE);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                // Marks dots where x / 4 + y / 6 is a multiple of 5, so any shift shows: (0, 0) is
                // black and (4, 0) is white.
                if ((x / 4 + y / 6) % 5 == 0) {
                    label.setPixel(x, y, Color.BLACK);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        label.compress(Bitmap.CompressFormat.PNG, 100, png);

        assertEquals(2, JCPrinter.isSupported("B3_1234L"));
        // openPrinter returns here on the test thread, without the main looper being stepped.
        assertTrue(JCPrinter.openPrinter("B3_1234L", mac, context));
        assertTrue(JCPrinter.isPrinterConnected(context));
        assertEquals("SUCCESS", JCPrinter.printerResources(40, 30, 0,
                new ByteArrayInputStream(png.toByteArray()), 2, context));
        JCPrinter.closed();
        // The link reads as closed as soon as closed returns.
        assertFalse(JCPrinter.isPrinterConnected(context));

        // Waits until the page has arrived and its feed is no longer FEED_NONE.
        for (int i = 0; i < 500 && (printer.pages.isEmpty() || printer.pages.get(0).feed == StandInZpPrinter.FEED_NONE); i++) {
            Thread.sleep(20);
        }
        assertEquals(1, printer.pages.size());
        StandInZpPrinter.Page page = printer.pages.get(0);
        assertEquals(StandInZpPrinter.FEED_TO_MARK, page.feed);
        // 240 label rows less the 8 dots it is moved up leaves 232 rows.
        assertEquals(232, page.dots.length);
        for (int y = 0; y < 232; y++) {
            for (int x = 0; x < page.dots[y].length; x++) {
                // Printer column x shows label column x - 4, so columns 0 to 3 and those from 324
                // on are white; printer row y shows label row y + 8, so label rows 0 to 7 are not
                // printed.
                boolean black = x >= 4 && x < 324 && label.getPixel(x - 4, y + 8) == Color.BLACK;
                assertEquals(x + "," + y, black, page.dots[y][x]);
            }
        }
    }
}
