package com.syrovia.lpapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.syrovia.printer.IDzPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInLabelPrinter;

/**
 * The LPAPI job: open a paired printer over SPP (DzPrinter asks for its information block) and
 * print a bitmap, which reaches the printer as one page of the bitmap's height.
 */
@RunWith(RobolectricTestRunner.class)
public class LpapiPrintTest {

    /** Lets the SDK's threads and timers run (clock and real time) until done, at most 10 s. */
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        return done.getAsBoolean();
    }

    @Test
    public void openThenPrintABitmap() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        StandInLabelPrinter printer = new StandInLabelPrinter("B11-STANDIN", "00:11:22:33:44:88", 203, 384);
        BluetoothDevice device = adapter.getRemoteDevice(printer.mac);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        ShadowBluetoothSocket link = shadowOf(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        printer.serve(link.getOutputStreamSink(), link.getInputStreamFeeder());

        LPAPI api = LPAPI.Factory.createInstance();
        assertTrue(api.openPrinterByAddress(
                new IDzPrinter.PrinterAddress(printer.name, printer.mac, IDzPrinter.AddressType.SPP)));
        assertTrue(await(() -> api.getPrinterState() == IDzPrinter.PrinterState.Connected));
        assertEquals(384, api.getPrinterInfo().deviceWidth);

        Bitmap label = Bitmap.createBitmap(384, 240, Bitmap.Config.ARGB_8888);
        label.eraseColor(Color.WHITE);
        label.setPixel(10, 100, Color.BLACK);
        assertTrue(api.printBitmap(label, null));
        assertTrue(await(() -> !printer.pageHeights.isEmpty()
                && api.getPrinterState() == IDzPrinter.PrinterState.Connected));
        assertEquals(Collections.singletonList(240), printer.pageHeights);
        api.quit();
    }
}
