/*
 * Drives PrinterApi against a StandInPrinter attached over Bluetooth at ADDRESS. connect() runs
 * before each test: it sets type 1025, grants BLUETOOTH_CONNECT, enables the shadow adapter, names
 * the device and opens it, expecting 0. Tests that need another type or protocol first close the
 * api, then change the printer's fields and reopen, so the driver is chosen again on open. close()
 * after each test shuts down the api and then the printer. The last test instead connects a
 * StandInLabelPrinter that answers through LPAPI's DzPrinter.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Process;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.syrovia.lpapi.LPAPI;
import com.syrovia.printer.DzPrinter;
import com.syrovia.printer.IDzPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import standin.RealTimeSystemClock;
import standin.StandInBluetoothDevice;
import standin.StandInLabelPrinter;
import standin.StandInPrinter;

/**
 * PrinterApi hands its settings and queries to JCPrinter, which runs them through the driver of
 * the printer's type: type 1025 reads through PrinterInfoGetterV2.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInBluetoothDevice.class, RealTimeSystemClock.class})
public class PrinterApiTest {

    // Used for attachBluetooth, the shadow device lookup, opening, and the address query's
    // expected answer.
    private static final String ADDRESS = "00:15:83:3C:12:7F";
    private final StandInPrinter printer = new StandInPrinter();
    private PrinterApi api;

    @Before
    public void connect() {
        printer.printerType = 1025;
        printer.attachBluetooth(ADDRESS);
        // The permission is granted and the adapter enabled before PrinterApi is created, so the
        // SDK's Bluetooth calls run with both in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(ADDRESS)).setName("P1-0000000001");
        // A proxy that returns null from every Callback method, so connection events are ignored.
        Callback callback = (Callback) Proxy.newProxyInstance(Callback.class.getClassLoader(),
                new Class<?>[]{Callback.class}, (proxy, method, args) -> null);
        api = new PrinterApi(callback);
        api.init(RuntimeEnvironment.getApplication());
        assertEquals(0, api.openPrinterByAddress(ADDRESS));
    }

    @After
    public void close() throws Exception {
        api.close();
        printer.close();
    }

    @Test
    public void settingsAndQueriesReachThePrinter() {
        assertEquals(1025, api.getPrinterType());
        // Each setter returns 0 and the getter reads the value back. Density is also checked on
        // the printer's own field to show the setting was actually sent.
        assertEquals(0, api.setPrinterDensity(5));
        assertEquals(5, printer.density);
        assertEquals(5, api.getPrinterDensity());
        assertEquals(0, api.setPrinterSpeed(1));
        assertEquals(1, api.getPrinterSpeed());
        // Compared with whatever printer.battery holds, so the test does not depend on its value.
        assertEquals(printer.battery, api.getPrinterElectricity());
        assertEquals(ADDRESS, api.getPrinterBluetoothAddress());
        // type 1025 reports its serial as five bytes
        printer.serialCode = new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0x9A};
        // Each byte becomes two uppercase hex digits: 0x12 gives "12" and 0x9A gives "9A".
        assertEquals("123456789A", api.getPrinterSn());
    }

    @Test
    public void type2304ReadsTheFiveByteSerial() {
        // The serial is set before reopening with type 2304. Leading zeros are kept: 0x0A gives
        // "0A".
        api.close();
        printer.printerType = 2304;
        printer.serialCode = new byte[]{0x0A, 0x0B, 0x0C, 0x0D, 0x0E};
        assertEquals(0, api.openPrinterByAddress(ADDRESS));
        assertEquals("0A0B0C0D0E", api.getPrinterSn());
    }

    @Test
    public void calibrationLabelMaterialAndResetReachThePrinter() {
        assertEquals(0, api.setPositioningCalibration(2));
        assertEquals(2, printer.calibration);
        assertEquals(0, api.setPrinterDensity(5));
        // After the reset, density reads 3 rather than the 5 just set, which is the value the
        // printer holds after a reset.
        assertEquals(0, api.setPrinterReset());
        assertEquals(3, api.getPrinterDensity());
        // type 1025 takes no label material; type 2049 keeps the one it is sent
        assertEquals(-3, api.setLabelMaterial(2));
        api.close();
        printer.printerType = 2049;
        assertEquals(0, api.openPrinterByAddress(ADDRESS));
        // Type 1025 answered -3 for the same call; after reopening as 2049 the value is accepted
        // and stored on the printer.
        assertEquals(0, api.setLabelMaterial(2));
        assertEquals(2, printer.labelMaterial);
    }

    @Test
    public void aProtocol4PrinterTakesTheSettingsItsConfigurationOffers() {
        // Protocol and print mode are changed before reopening, so the open sees the protocol 4
        // configuration.
        api.close();
        printer.protocol = 4;
        printer.printMode = 2;
        assertEquals(0, api.openPrinterByAddress(ADDRESS));
        assertEquals(0, api.setLabelType(3));
        assertEquals(3, api.getLabelType());
        assertEquals(0, api.setPrintLanguage(2));
        assertEquals(2, api.getPrinterLanguage());
        assertEquals(0, api.setPrinterAutoShutdownTime(4));
        assertEquals(4, api.getAutoShutDownTime());
        // beyond the auto-off range and the label types the configuration gives: nothing is sent
        assertEquals(-3, api.setPrinterAutoShutdownTime(5));
        assertEquals(-3, api.setLabelType(4));
        assertEquals(3, printer.labelType);
        // The mode comes from printer.printMode, set to 2 before reopening.
        assertEquals(2, api.getPrinterMode());
    }

    @Test
    public void readsTheRfidOfTheLabelRollAndCountsTheReads() {
        StandInPrinter.LabelRoll roll = new StandInPrinter.LabelRoll();
        roll.barcode = "6971234567890";
        roll.totalLength = 35;
        roll.usedLength = 7;
        printer.rfidRoll = roll;
        HashMap<String, Object> rfid = api.getPrinterRfidParameter();
        assertEquals(0, rfid.get("RfidDefaultState"));
        assertEquals(roll.barcode, rfid.get("RfidBarCode"));
        // totalLength 35 times 10 gives 350, and usedLength 7 gives 70.
        assertEquals(350, rfid.get("RfidAllPaperMetres"));  // read in units of 10
        assertEquals(70, rfid.get("RfidUsedPaperMetres"));

        // A second read. The counters then show 2 reads in total, both successful, so each
        // getPrinterRfidParameter call counts as one read.
        api.getPrinterRfidParameter();
        HashMap<String, Object> reads = api.getPrinterRfidSuccessTimes();
        assertEquals(0, reads.get("RfidDefaultState"));
        assertEquals(2, reads.get("RfidReadTotalNumber"));
        assertEquals(2, reads.get("RfidReadSuccessNumber"));
    }

    @Test
    public void refusedQueriesGiveTheirCodes() {
        // forcedReply makes the printer answer the next query with the given command instead of
        // the address. The api returns the resulting code as a String: cmdTypeZero gives "-3" and
        // cmdSettingThirtyTwo gives "-2".
        printer.forcedReply = PrintCommands.cmdTypeZero;
        assertEquals("-3", api.getPrinterBluetoothAddress());
        printer.forcedReply = PrintCommands.cmdSettingThirtyTwo;
        assertEquals("-2", api.getPrinterBluetoothAddress());
    }

    @Test
    public void aDeTongPrinterAnswersThroughLpapi() throws Exception {
        api.close();
        StandInLabelPrinter detong = new StandInLabelPrinter("B11-12345678", "00:11:22:33:44:8A", 203, 384);
        detong.protocol = 0;
        detong.attachBluetooth(detong.mac);
        // the LPAPI printer object is one per process: one left by an earlier test is let go
        DzPrinter.getInstance().quit();
        // as an app in front (DzPrinter closes an idle link of an app in the background)
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        // The device is named and bonded in the shadow adapter before opening.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(detong.mac);
        shadowOf(device).setName(detong.name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // Opening returns 0 before LPAPI has finished connecting, hence the wait below.
        assertEquals(0, api.openPrinterByAddress(detong.mac));
        // connected once LPAPI has read the printer's information (it then reports onConnectSuccess)
        LPAPI lpapi = ((DetongPrinterFactory) api.jcPrinter.printerDriver).getLpapiInstance();
        // Polls up to 500 times, sleeping 20 ms and idling the main looper 20 ms each round (about
        // 10 s), so work LPAPI posts to the main looper runs.
        for (int i = 0; i < 500 && lpapi.getPrinterState() != IDzPrinter.PrinterState.Connected; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertEquals(IDzPrinter.PrinterState.Connected, lpapi.getPrinterState());
        assertEquals(0, api.setPrinterDensity(3));
        // The serial query is answered with the printer's Bluetooth name, and the address query
        // with its MAC.
        assertEquals(detong.name, api.getPrinterSn());
        assertEquals(detong.mac, api.getPrinterBluetoothAddress());
        // Released here so that no live LPAPI link is left for the next test.
        lpapi.quit();
    }
}
