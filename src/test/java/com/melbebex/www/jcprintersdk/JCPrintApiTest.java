package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import com.melbebex.www.jcprintersdk.bean.PrinterDevice;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.ScanCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.RealTimeSystemClock;
import standin.StandInBluetoothDevice;
import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTimeSystemClock.class, StandInBluetoothDevice.class})
public class JCPrintApiTest {

    /** JCPrintApi keeps the callback of its first getInstance (maybe another test's), so it is set here. */
    private static final List<String> CALLS = new CopyOnWriteArrayList<>();
    // Only connection, disconnect, battery, cover and firmware-error events are recorded; paper,
    // RFID and ribbon status calls are dropped, so no test can assert on them.
    private static final Callback CALLBACK = new Callback() {
        public void onConnectSuccess(String address, int type) { CALLS.add("connected " + address + " " + type); }
        public void onDisConnect() { CALLS.add("disconnected"); }
        public void onElectricityChange(int level) { CALLS.add("battery " + level); }
        public void onCoverStatus(int status) { CALLS.add("cover " + status); }
        public void onPaperStatus(int status) { }
        public void onRfidReadStatus(int status) { }
        public void onRibbonStatus(int status) { }
        public void onRibbonRfidReadStatus(int status) { }
        public void onFirmErrors() { CALLS.add("firmware error"); }
    };

    private StandInPrinter printer;
    private JCPrintApi api;

    @Before
    public void setUp() {
        // CALLS outlives each test, so without clearing it a "disconnected" left by an earlier
        // test would satisfy this test's checks.
        CALLS.clear();
        printer = new StandInPrinter();
        api = JCPrintApi.getInstance(CALLBACK);
        // The SDK's JCPrinter holds its own callback field, which is assigned too, so events
        // raised from there also reach CALLS.
        JCPrinterSdk.getInstance(CALLBACK).printer.callback = CALLBACK;
        api.initSdk(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        api.close();
        printer.close();
    }

    private int connectTcp() throws Exception {
        // listen(0) binds an ephemeral port and returns it; the api's result is its status code,
        // which the tests expect to be 0 on success and -1 on a refused connection.
        return api.connectWifiPrinter("127.0.0.1", printer.listen(0));
    }

    private int connectBluetooth(String mac, String name) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(mac)).setName(name);
        printer.attachBluetooth(mac);
        return api.connectBluetoothPrinter(mac);
    }

    /** Waits up to 6 s for a callback. */
    private static boolean called(String call) throws InterruptedException {
        // 120 polls of 50 ms give the 6 s; it returns false instead of throwing, so the caller's
        // assertTrue reports the miss.
        for (int i = 0; i < 120 && !CALLS.contains(call); i++) {
            Thread.sleep(50);
        }
        return CALLS.contains(call);
    }

    @Test
    public void connectsOverTcp() throws Exception {
        assertEquals(0, connectTcp());
        assertEquals(0, api.isConnection());
        // The second number is the connection type: 1 for TCP here, 0 for Bluetooth in
        // connectsOverBluetooth.
        assertTrue(CALLS.contains("connected 127.0.0.1 1"));
        assertEquals(printer.printerType, JCPrinter.printerType);
    }

    @Test
    public void scanFindsEachAnnouncedPrinter() throws Exception {
        int port = printer.listen(0);
        StandInPrinter second = new StandInPrinter();
        second.address = "127.0.0.2";
        second.name = "StandIn-second";
        try (second) {
            int secondPort = second.listen(0);
            List<PrinterDevice> found = new CopyOnWriteArrayList<>();
            CountDownLatch finished = new CountDownLatch(1);
            printer.announce(10);
            second.announce(10);
            api.scanWifiPrinter(new ScanCallback() {
                public void onScan(PrinterDevice device) { found.add(device); }
                public void onFinish() { finished.countDown(); }
            });
            assertTrue(finished.await(15, TimeUnit.SECONDS));  // 6 receives of at most 2 s each
            assertEquals(2, found.size());  // one report per address, however often each announces
            Map<String, PrinterDevice> byAddress = new HashMap<>();
            // Reports are keyed by deviceIp; a duplicate report for one address would already have
            // failed the size check above.
            found.forEach(device -> byAddress.put(device.deviceIp, device));
            assertEquals(printer.name, byAddress.get("127.0.0.1").deviceName);
            assertEquals(port, byAddress.get("127.0.0.1").port);
            assertEquals(second.name, byAddress.get("127.0.0.2").deviceName);
            assertEquals(secondPort, byAddress.get("127.0.0.2").port);
        }
    }

    @Test
    public void connectsOverBluetooth() {
        String mac = "DC:0D:30:00:00:01";
        assertEquals(0, connectBluetooth(mac, "B21-C2B0000001"));
        assertEquals(0, api.isConnection());
        assertTrue(CALLS.contains("connected " + mac + " 0"));
    }

    @Test
    public void setsUpThePrintersWifiOverBluetooth() {
        // Set before connecting, because the SDK learns the printer type during the connect, as
        // connectsOverTcp checks.
        printer.printerType = 4865;
        assertEquals(0, connectBluetooth("DC:0D:30:00:00:02", "W1-0000000002"));
        assertEquals(0, api.configurationWifi("Office-5G", "pass word 7"));
        assertEquals("Office-5G", printer.wifiName);
        assertEquals("pass word 7", printer.wifiPassword);
        assertEquals("Office-5G", api.getConfigurationWifiName());
    }

    @Test
    public void readsTheRfidOfTheLabelRoll() throws Exception {
        StandInPrinter.LabelRoll roll = new StandInPrinter.LabelRoll();
        roll.uuid = "8a3f0c1d22e4b5a6";
        roll.barcode = "6972842743589";
        roll.serial = "B24010017";
        roll.totalLength = 50;
        roll.usedLength = 12;
        roll.type = 1;
        roll.capacity = 230;
        printer.rfidRoll = roll;
        connectTcp();
        JCPrinterSdk sdk = JCPrinterSdk.getInstance(CALLBACK);
        assertTrue(sdk.isRfidSupported());
        HashMap<?, ?> rfid = sdk.getRfidInfoMap();
        assertEquals(0, rfid.get("RfidDefaultState"));
        assertEquals(roll.uuid, rfid.get("RfidUuid"));
        assertEquals(roll.barcode, rfid.get("RfidBarCode"));
        assertEquals(roll.serial, rfid.get("RfidBatchSerialNumber"));
        assertEquals(500, rfid.get("RfidAllPaperMetres"));  // this printer's getter reads units of 10
        assertEquals(120, rfid.get("RfidUsedPaperMetres"));
        assertEquals(roll.type, rfid.get("RfidConsumablesType"));
        assertEquals(roll.capacity, rfid.get("RfidCapacity"));
    }

    @Test
    public void protocol4PrinterConnectsWithItsConfigurationAndReportsItsStatus() throws Exception {
        printer.protocol = 4;
        printer.battery = 3;
        printer.coverOpen = 1;
        assertEquals(0, connectTcp());
        JCPrinter sdk = JCPrinterSdk.getInstance(CALLBACK).printer;
        // A protocol-4 printer gets the BasePrinterImpl driver, and its dpi and head width are
        // taken from what the printer reports at connect.
        assertTrue(sdk.printerDriver instanceof BasePrinterImpl);
        assertEquals(printer.dpi, sdk.configBean.printerDpi);
        assertEquals(printer.headWidth, sdk.configBean.printerWidth);
        assertTrue(called("battery 75"));  // 3 of 4 levels, from the 0xD9 status frame
        assertTrue(called("cover 0"));  // a cover byte other than 0 is told as 0
    }

    @Test
    public void aPrinterOfPlatformVersion300ConnectsAsProtocol4() throws Exception {
        printer.protocol = 4;
        // With protocol4Version 300 the same driver is chosen as in the plain protocol-4 case.
        printer.protocol4Version = 300;
        assertEquals(0, connectTcp());
        assertTrue(JCPrinterSdk.getInstance(CALLBACK).printer.printerDriver instanceof BasePrinterImpl);
    }

    @Test
    public void firmwareErrorAtTheHandshakeIsReported() throws Exception {
        printer.firmwareError = true;
        // A firmware error at the handshake does not fail the connect: the result is still 0 and
        // both onConnectSuccess and onFirmErrors are called.
        assertEquals(0, connectTcp());
        assertTrue(CALLS.contains("connected 127.0.0.1 1"));
        assertTrue(CALLS.contains("firmware error"));
    }

    @Test
    public void aDroppedBluetoothLinkIsReportedByTheHeartbeat() throws Exception {
        assertEquals(0, connectBluetooth("DC:0D:30:00:00:01", "B21-C2B0000001"));
        // Nothing tells the api about the dropped link; only the periodic heartbeat can notice it,
        // and the 6 s wait in `called` spans several beats.
        printer.dropLinks();
        assertTrue(called("disconnected"));  // the heartbeat goes every 2 s
    }

    @Test
    public void readsTheInformationThePrinterHolds() throws Exception {
        printer.density = 5;
        printer.serial = "SN99887766";
        connectTcp();
        assertEquals(0, api.setPrinterAutoShutdownTime(3));
        JCPrinter sdk = JCPrinterSdk.getInstance(CALLBACK).printer;
        assertEquals("5.14", sdk.getSoftwareVersion());
        assertEquals("2.01", sdk.getHardwareVersion());
        PrinterInfoGetter info = sdk.printerDriver.getInfoGetter();
        // Each getter sends its query on the SDK's output stream and reads the reply from its
        // input stream, reporting through the callback it is given.
        assertEquals("SN99887766", info.getPrinterSn(sdk.getOutputStream(), sdk.getInputStream(), CALLBACK));
        assertEquals(5, info.getPrinterDensity(sdk.getOutputStream(), sdk.getInputStream(), CALLBACK));
        assertEquals(3, info.getAutoShutDownTime(sdk.getOutputStream(), sdk.getInputStream(), CALLBACK));
        assertEquals("00:15:83:3C:12:7F", info.getPrinterBluetoothAddress(sdk.getOutputStream(), sdk.getInputStream(), CALLBACK));
    }

    @Test
    public void refusedAndMalformedRepliesAreReported() throws Exception {
        connectTcp();
        JCPrinter sdk = JCPrinterSdk.getInstance(CALLBACK).printer;
        PrinterInfoGetter info = sdk.printerDriver.getInfoGetter();
        printer.forcedReply = PrintCommands.cmdSettingThirtyTwo;
        assertEquals(-2, info.getPrinterSpeed(sdk.getOutputStream(), sdk.getInputStream(), CALLBACK));
        printer.forcedReply = PrintCommands.cmdTypeZero;
        assertEquals(-3, info.getPrinterSpeed(sdk.getOutputStream(), sdk.getInputStream(), CALLBACK));
        byte[] badCheck = StandInPrinter.frame(0x42, (byte) 2);
        // Flipping the low bit of byte 5 spoils an otherwise valid 0x42 frame.
        badCheck[5] ^= 1;
        printer.forcedReply = badCheck;
        assertEquals(-1, info.getPrinterSpeed(sdk.getOutputStream(), sdk.getInputStream(), CALLBACK));
    }

    @Test
    public void disconnectReportsItThroughTheCallback() throws Exception {
        connectTcp();
        // the app closes while the heartbeat waits for the printer's answer, and is told once
        printer.forcedReply = new byte[0];
        int sent = printer.received.size();
        // This polls for up to 6 s until the heartbeat's query arrives, so that close below
        // happens during that wait.
        for (int i = 0; i < 120 && printer.received.size() == sent; i++) {
            Thread.sleep(50);
        }
        assertTrue(printer.received.size() > sent);
        api.close();
        assertTrue(CALLS.contains("disconnected"));
        assertNotEquals(0, api.isConnection());
        Thread.sleep(700);  // past the heartbeat's half-second wait
        // Exactly one "disconnected" must be recorded: once the heartbeat's wait runs out after
        // close, it must not report the disconnect a second time.
        assertEquals(1, CALLS.stream().filter("disconnected"::equals).count());
    }

    @Test
    public void connectToAPortWithoutPrinterFails() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port with no listener, so the
        // connect below is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        assertEquals(-1, api.connectWifiPrinter("127.0.0.1", port));
        assertTrue(CALLS.contains("disconnected"));
    }
}
