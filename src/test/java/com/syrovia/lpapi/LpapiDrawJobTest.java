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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInLabelPrinter;

/**
 * The LPAPI drawing job: a label drawn in millimetres becomes page bitmaps at the printer's
 * resolution, and committing the job prints those pages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LpapiDrawJobTest {

    private static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        return done.getAsBoolean();
    }

    @Test
    public void aDrawnLabelIsPrintedAsItsPages() throws Exception {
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

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        StandInLabelPrinter printer = new StandInLabelPrinter("B11-STANDIN", "00:11:22:33:44:99", 203, 384);
        BluetoothDevice device = adapter.getRemoteDevice(printer.mac);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        ShadowBluetoothSocket link = shadowOf(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        printer.serve(link.getOutputStreamSink(), link.getInputStreamFeeder());
        assertTrue(api.openPrinterByAddress(
                new IDzPrinter.PrinterAddress(printer.name, printer.mac, IDzPrinter.AddressType.SPP)));
        assertTrue(await(() -> api.getPrinterState() == IDzPrinter.PrinterState.Connected));

        assertTrue(api.startJob(48, 30, 0));
        assertTrue(api.draw2DQRCode("HELLO", 2, 2, 20));
        assertTrue(api.commitJob());
        assertTrue(await(() -> !printer.pageHeights.isEmpty()
                && api.getPrinterState() == IDzPrinter.PrinterState.Connected));
        assertEquals(Collections.singletonList(239), printer.pageHeights);
        api.quit();
    }
}
