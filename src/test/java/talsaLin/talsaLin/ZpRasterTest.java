package talsaLin.talsaLin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.melbebex.www.jcprintersdk.JCPrintApi;
import com.melbebex.www.jcprintersdk.RecordingPrintCallback;
import com.melbebex.www.jcprintersdk.callback.Callback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.function.Consumer;

import standin.RealTimeSystemClock;
import standin.StandInBluetoothDevice;
import standin.StandInDevice;
import standin.StandInZpPrinter;

/**
 * A zp page goes out as gzip-framed raster rows (1F 10 wl wh, then one bit a dot, black = 1),
 * followed by the feed that the label type asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class ZpRasterTest {

    /** An app opens the zp printer paired as the stand-in device. */
    private static zpBluetoothPrinter open(StandInZpPrinter device) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String mac = "00:11:22:33:44:55";
        device.attachBluetooth(mac);
        zpBluetoothPrinter printer = new zpBluetoothPrinter(app);
        assertTrue(printer.openPrinterSync(mac));
        return printer;
    }

    @Test
    @Config(shadows = StandInBluetoothDevice.class)
    public void pageRowsThenFeed() throws Exception {
        StandInZpPrinter device = new StandInZpPrinter();
        zpBluetoothPrinter printer = open(device);

        Bitmap page = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        page.setPixel(0, 0, Color.BLACK);
        page.setPixel(9, 1, Color.BLACK);
        // label type 1 (gap paper): feed to the next label afterwards
        printer.drawBitmap(page, 0, 0, 10, 2, 0, 1);

        for (int i = 0; i < 500 && (device.pages.isEmpty() || device.pages.get(0).feed == StandInZpPrinter.FEED_NONE); i++) {
            Thread.sleep(20);
        }
        // two rows of two bytes (16 dots), as the printer decodes them from the gzip frame
        boolean[][] rows = new boolean[2][16];
        rows[0][0] = rows[1][9] = true;
        assertArrayEquals(rows, device.pages.get(0).dots);
        assertEquals(StandInZpPrinter.FEED_TO_LABEL, device.pages.get(0).feed);
    }

    /**
     * An app lays out one text on a 30 x 20 mm page (8 dots a mm) and prints it as a text label;
     * the texts the printer places, each as "x,y text".
     */
    private static String printedText(Consumer<zpBluetoothPrinter> draw) throws Exception {
        StandInZpPrinter device = new StandInZpPrinter();
        zpBluetoothPrinter printer = open(device);
        printer.startPage(30, 20, 0);
        draw.accept(printer);
        printer.startJob(0);
        for (int i = 0; i < 500 && device.labels.isEmpty(); i++) {
            Thread.sleep(20);
        }
        printer.close();
        StringBuilder texts = new StringBuilder();
        for (StandInZpPrinter.Text text : device.labels.get(0)) {
            texts.append(texts.length() == 0 ? "" : "; ").append(text.x + "," + text.y + " " + text.text);
        }
        return texts.toString();
    }

    /**
     * drawText places each text in its box: a size the printer has no font of (20) in font 24, so
     * a 20 mm box holds six characters; a short text not centred at the box's corner; a text of
     * just one line's characters in a two-line box on its first line.
     */
    @Test
    @Config(shadows = StandInBluetoothDevice.class)
    public void drawTextPlacesEachTextInItsBox() throws Exception {
        assertEquals("16,24 ABCDEF", printedText(p -> p.drawText("ABCDEFGH", 2, 3, 20, 3, 20, false, false, 0)));
        assertEquals("16,24 AB", printedText(p -> p.drawText("AB", 2, 3, 20, 4, 24, false, false, 0)));
        assertEquals("16,24 ABCDEF", printedText(p -> p.drawText("ABCDEF", 2, 3, 20, 8, 24, false, false, 0)));
    }

    /** A firmware file that isn't there: nothing goes to the printer, and the app goes on. */
    @Test
    @Config(shadows = StandInBluetoothDevice.class)
    public void aMissingFirmwareFileSendsNothing() throws Exception {
        assertEquals("16,24 ABCDEF", printedText(p -> {
            p.SetFirmware("/no/such/firmware.bin");
            p.drawText("ABCDEFGH", 2, 3, 20, 3, 24, false, false, 0);
        }));
    }

    /**
     * An app prints a label through JCPrintApi on a B3 printer: the blackness and the label
     * type's feed that startPrintJob sets reach it, and the label arrives as the app's bitmap.
     */
    @Test
    @Config(shadows = {RealTimeSystemClock.class, StandInBluetoothDevice.class})
    public void aLabelPrintedThroughJCPrintApiArrivesAsTheBitmap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        String mac = "DC:0D:30:00:00:B3";
        shadowOf(adapter.getRemoteDevice(mac)).setName("B3_123456");
        StandInZpPrinter printer = new StandInZpPrinter();
        printer.attachBluetooth(mac);
        JCPrintApi api = JCPrintApi.getInstance((Callback) Proxy.newProxyInstance(Callback.class.getClassLoader(),
                new Class<?>[]{Callback.class}, (proxy, method, args) -> null));
        api.initSdk(app);
        assertEquals(0, api.connectBluetoothPrinter(mac));

        int[] pixels = new int[96 * 40];
        for (int i = 0; i < pixels.length; i++) {
            int x = i % 96, y = i / 96;
            pixels[i] = (x * 5 + y * 3) % 13 < 5 || y == 0 ? Color.BLACK : Color.WHITE;
        }
        Bitmap label = Bitmap.createBitmap(pixels, 96, 40, Bitmap.Config.ARGB_8888);
        RecordingPrintCallback callback = new RecordingPrintCallback();
        callback.commitOnce(() -> api.commitImageData(0, label, 12, 5, 1, 0, 0, 0, 0, ""));
        // density 4, gap paper (1)
        api.startPrintJob(4, 1, 1, callback);
        callback.await("1/1");
        try {
            assertTrue(api.endPrintJob());
        } finally {
            api.close();
        }

        assertEquals(4, printer.blackness);
        assertEquals(1, printer.pages.size());
        assertEquals(StandInZpPrinter.FEED_TO_LABEL, printer.pages.get(0).feed);
        assertArrayEquals(StandInDevice.dotsOf(label), printer.pages.get(0).dots);
    }
}
