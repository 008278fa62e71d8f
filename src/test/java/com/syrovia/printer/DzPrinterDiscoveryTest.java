/*
 * Starts IDzPrinter2 discoveries and hands them devices the way Robolectric's Bluetooth shadows
 * deliver them: an ACTION_FOUND broadcast for a classic scan, and a call on the registered LE scan
 * callback for BLE. A reflective proxy implements the callback interface and keeps only the Info
 * progress of onDeviceDiscovery. Each test calls init before any discovery, and quit in a finally
 * block so that a failed assertion still ends the printer's work.
 */
package com.syrovia.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The IDzPrinter2 discovery job: a classic scan reports the printers the system broadcasts as
 * found, a BLE scan those its scan callback is handed, each once with its signal strength.
 */
@RunWith(RobolectricTestRunner.class)
public class DzPrinterDiscoveryTest {

    private static boolean await(BooleanSupplier done) throws InterruptedException {
        // 250 rounds of 20 ms, a real sleep then main-looper time, bound each wait to 5 s.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        return done.getAsBoolean();
    }

    @Test
    public void classicAndBleScansReportFoundPrinters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        // A BLE discovery needs the bluetooth_le system feature reported as present.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        List<IDzPrinter2.DiscoveriedPrinter> found = new CopyOnWriteArrayList<>();
        // keeps the printers each Info progress of the discovery reports
        IDzPrinter2.IDzPrinterCallback2 callback = (IDzPrinter2.IDzPrinterCallback2) Proxy.newProxyInstance(
                IDzPrinter2.class.getClassLoader(), new Class<?>[]{IDzPrinter2.IDzPrinterCallback2.class},
                (proxy, method, args) -> {
                    // Every other callback method and every other kind of progress falls through
                    // to returning null.
                    if (method.getName().equals("onDeviceDiscovery") && args[0] == IDzPrinter.GeneralProgress.Info) {
                        found.add((IDzPrinter2.DiscoveriedPrinter) args[1]);
                    }
                    return null;
                });
        IDzPrinter2 printer = (IDzPrinter2) IDzPrinter.Factory.getInstance();
        assertTrue(printer.init(app, callback));
        try {
            assertTrue(printer.startDeviceDiscovery(IDzPrinter.AddressType.SPP));
            // The broadcast is only sent once the adapter reports discovering, so the device
            // arrives during the scan.
            assertTrue(await(adapter::isDiscovering));
            BluetoothDevice classic = adapter.getRemoteDevice("00:11:22:33:44:A1");
            shadowOf(classic).setName("DT-105767890");
            shadowOf(classic).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, classic)
                    .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -48));
            assertTrue(await(() -> found.size() == 1));
            assertEquals("00:11:22:33:44:A1", found.get(0).macAddress);
            assertEquals(Integer.valueOf(-48), found.get(0).rssi);
            // Cancel bit 0x20000 is the discovery request's; cancelling it stops the scan.
            printer.cancel(0x20000);
            // The BLE discovery is only started once the classic scan has stopped.
            assertTrue(await(() -> !adapter.isDiscovering()));

            assertTrue(printer.startDeviceDiscovery(IDzPrinter.AddressType.BLE));
            // The SDK's LE callback must be registered before a device can be handed to it.
            assertTrue(await(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty()));
            BluetoothDevice ble = adapter.getRemoteDevice("00:11:22:33:44:B2");
            shadowOf(ble).setName("DT-14295678");
            shadowOf(ble).setType(BluetoothDevice.DEVICE_TYPE_LE);
            // An empty scan record is enough; the name and type the SDK sees come from the shadow.
            shadowOf(adapter).getLeScanCallbacks().iterator().next().onLeScan(ble, -61, new byte[0]);
            // Reaching exactly two means the classic device was not reported again.
            assertTrue(await(() -> found.size() == 2));
            assertEquals("00:11:22:33:44:B2", found.get(1).macAddress);
            assertEquals(IDzPrinter.AddressType.BLE, found.get(1).discoveriedType);
            assertEquals(Integer.valueOf(-61), found.get(1).rssi);
        } finally {
            printer.quit();
        }
    }

    @Test
    public void aBlankNfcTagLeavesTheDiscoveryWorking() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        IDzPrinter2 printer = (IDzPrinter2) IDzPrinter.Factory.getInstance();
        // init accepts a null callback here.
        assertTrue(printer.init(app, null));
        try {
            // a tag whose one record is empty
            assertTrue(printer.onNfcDiscovery(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                    new Parcelable[]{new NdefMessage(new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null))})));
            // Discovery still starts after the blank tag was handled, so handling the tag left
            // nothing in its way.
            assertTrue(printer.startDeviceDiscovery(IDzPrinter.AddressType.SPP));
            assertTrue(await(adapter::isDiscovering));
        } finally {
            printer.quit();
        }
    }
}
