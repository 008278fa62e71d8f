package com.syrovia.lpapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;

import com.syrovia.printer.DzPrinter;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.IDzPrinter2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInBluetoothDevice;
import standin.StandInLabelPrinter;

/**
 * The LPAPI job: open a paired printer over SPP (DzPrinter asks for its information block) and
 * print a bitmap, which reaches the printer as one page of the bitmap's height; the settings set
 * through IDzPrinter2 are the ones it reads back from the printer. Over BLE the link writes as
 * much at a time as the MTU the printer grants allows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBluetoothDevice.class)
public class LpapiPrintTest {

    /** Lets the SDK's threads and timers run (clock and real time) until done, at most 10 s. */
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        return done.getAsBoolean();
    }

    /**
     * Opens the printer over SPP as an app in front does, through LPAPI (DzPrinter closes an idle
     * link of an app in the background).
     */
    private static LPAPI open(StandInLabelPrinter printer) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(printer.mac)).setBondState(BluetoothDevice.BOND_BONDED);
        printer.attachBluetooth(printer.mac);

        LPAPI api = LPAPI.Factory.createInstance();
        assertTrue(api.openPrinterByAddress(
                new IDzPrinter.PrinterAddress(printer.name, printer.mac, IDzPrinter.AddressType.SPP)));
        assertTrue(await(() -> api.getPrinterState() == IDzPrinter.PrinterState.Connected));
        return api;
    }

    @Test
    public void openThenPrintABitmap() throws Exception {
        StandInLabelPrinter printer = new StandInLabelPrinter("B11-STANDIN", "00:11:22:33:44:88", 203, 384);
        LPAPI api = open(printer);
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

    @Test
    public void settingsSetAreReadBack() throws Exception {
        StandInLabelPrinter printer = new StandInLabelPrinter("B11-STANDIN", "00:11:22:33:44:89", 203, 384);
        printer.protocol = 0;
        LPAPI api = open(printer);
        IDzPrinter2 dz = (IDzPrinter2) api.mPrinter;
        assertEquals(384, api.getPrinterInfo().deviceWidth);
        assertEquals("1.0", api.getPrinterInfo().softwareVersion);
        assertEquals(printer.mac, api.getPrinterInfo().deviceAddress);
        assertEquals(printer.darkness, dz.getPrinterParam().printDarkness);

        Bundle settings = new Bundle();
        settings.putInt(IDzPrinter.PrintParamName.PRINT_DENSITY, 12);
        settings.putInt(IDzPrinter.PrintParamName.PRINT_SPEED, 4);
        settings.putInt(IDzPrinter.PrintParamName.GAP_TYPE, 3);
        settings.putInt(IDzPrinter.PrintParamName.GAP_LENGTH_01MM, 450);
        settings.putInt(IDzPrinter2.PrinterParamName.MOTOR_MODE, 1);
        settings.putInt(IDzPrinter2.PrinterParamName.AUTO_POWEROFF, 30);
        settings.putInt(IDzPrinter2.PrinterParamName.LANGUAGE, 2);
        assertTrue(dz.setPrinterParam(settings));
        assertTrue(await(() -> dz.getPrinterParam().gapLength == 450));
        IDzPrinter2.PrinterParam param = dz.getPrinterParam();
        assertEquals(12, param.printDarkness);
        assertEquals(4, param.printSpeed);
        assertEquals(3, param.gapType);
        assertEquals(1, param.motorMode);
        assertEquals(30, param.autoPowerOffMins);
        assertEquals(2, param.language);
        assertEquals(12, printer.darkness);
        api.quit();
    }

    @Test
    public void connectWithACallbackIsNotReportedFailed() throws Exception {
        StandInLabelPrinter printer = new StandInLabelPrinter("B11-STANDIN", "00:11:22:33:44:8A", 203, 384);
        LPAPI api = open(printer);
        api.closePrinter();
        assertTrue(await(() -> api.getPrinterState() == IDzPrinter.PrinterState.Disconnected));
        List<IDzPrinter.GeneralProgress> progress = new CopyOnWriteArrayList<>();
        assertTrue(api.mPrinter.connect(new IDzPrinter.PrinterAddress(printer.name, printer.mac,
                IDzPrinter.AddressType.SPP), (p, arg) -> progress.add(p)));
        assertTrue(await(() -> progress.contains(IDzPrinter.GeneralProgress.Success)));
        assertFalse(progress.contains(IDzPrinter.GeneralProgress.Failed));
        api.quit();
    }

    /**
     * Over BLE the link asks the printer for a larger MTU and goes on as soon as it is granted:
     * the SDK's first packet reaches the printer in one write, well before the 3 s the link waits
     * for an MTU answer.
     */
    @Test
    public void aBleLinkGoesOnWithTheMtuThePrinterGrants() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // the printer's data service: one characteristic that notifies and takes writes
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(
                UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        data.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:8B");
        shadowOf(device).setName("B11-STANDIN");
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(data);
        });

        LPAPI api = LPAPI.Factory.createInstance();
        assertTrue(api.openPrinterByAddress(
                new IDzPrinter.PrinterAddress("B11-STANDIN", "00:11:22:33:44:8B", IDzPrinter.AddressType.BLE)));
        DzPrinter dz = (DzPrinter) api.mPrinter;
        assertTrue(await(() -> dz.mBleLink != null && dz.mBleLink.gatt != null));
        BluetoothGatt gatt = dz.mBleLink.gatt;
        // the printer takes the link; the SDK then finds its service and asks for the MTU
        long connected = SystemClock.uptimeMillis();
        shadowOf(gatt).notifyConnection("00:11:22:33:44:8B");
        assertTrue(await(() -> data.getValue() != null));
        assertTrue(SystemClock.uptimeMillis() - connected < 3000);
        // its first packet (its information queries, over 70 bytes) goes in one write, not in
        // writes of the default 20 bytes
        assertTrue(data.getValue().length > 20);
        api.quit();
    }
}
