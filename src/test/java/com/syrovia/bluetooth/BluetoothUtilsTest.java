package com.syrovia.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.melbebex.www.jcprintersdk.bean.BluetoothPrinter;
import com.melbebex.www.jcprintersdk.callback.SearchCallback;
import com.melbebex.www.jcprintersdk.util.BluetoothUtil;

import com.syrovia.bluetooth.BluetoothUtils.AddressKind;
import com.syrovia.bluetooth.BluetoothUtils.DeviceOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * What a printer's Bluetooth name tells: its link (from the serial after the dash, guarded by a
 * check character) and its resolution; and a Bluetooth search reporting each printer it finds.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothUtilsTest {

    @Test
    public void theSerialNumberGivesLinkAndResolution() {
        DeviceOptions options = new DeviceOptions();
        // serial digits 1-2 select the link: 42 is BLE; digit 3 is the check character
        assertEquals(AddressKind.BLE, BluetoothUtils.parseNameWithOptions("DT-14295678", options));
        assertEquals(203, options.speed);

        // 05 is SPP; a fifth digit 6 (>= 5) sets flag 0x1000 and 6 % 5 gives 180 dpi
        options = new DeviceOptions();
        assertEquals(AddressKind.SPP, BluetoothUtils.parseNameWithOptions("DT-105767890", options));
        assertEquals(0x1000, options.flags & 0x1000);
        assertEquals(180, options.speed);

        // letters before the serial are its prefix and enter the check; 25 is dual mode, 300 dpi
        options = new DeviceOptions();
        assertEquals(AddressKind.Dual, BluetoothUtils.parseNameWithOptions("DT-AB12596789", options));
        assertEquals("AB", options.prefix);
        assertEquals(300, options.speed);
    }

    @Test
    public void aWrongCheckCharacterOrNoSerialLeavesTheNameToTheNameParser() {
        assertNotEquals(AddressKind.BLE, BluetoothUtils.parseNameType("DT-14275678"));
        DeviceOptions options = new DeviceOptions();
        assertEquals(AddressKind.SPP, BluetoothUtils.parseNameWithOptions("LP46NX", options));
        assertEquals("LP", options.prefix);
        assertEquals(AddressKind.None, BluetoothUtils.parseNameType(""));
    }

    @Test
    public void onlyLettersThenDigitsAndLettersNameAPrinterWithoutSerial() {
        assertEquals(AddressKind.SPP, BluetoothUtils.parseNameType("E1"));
        assertEquals(AddressKind.None, BluetoothUtils.parseNameType("JBL Flip 5"));
        assertEquals(AddressKind.None, BluetoothUtils.parseNameType("Headphones"));
        assertEquals(AddressKind.None, BluetoothUtils.parseNameType("46NX"));
    }

    /**
     * A Bluetooth search through BluetoothUtil reports each printer found once, however many
     * BluetoothUtil the app built before (one per screen, say).
     */
    @Test
    public void aSearchReportsEachFoundPrinterOnce() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        new BluetoothUtil(app);
        BluetoothUtil util = new BluetoothUtil(app);
        List<String> found = new ArrayList<>();
        util.getBluetoothPrinter(5, new SearchCallback<BluetoothPrinter>() {
            @Override
            public void onScan(BluetoothPrinter printer) {
                found.add(printer.macAddress);
            }

            @Override
            public void onFinish() {
            }
        });
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:C3");
        shadowOf(device).setName("B21-STANDIN");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("00:11:22:33:44:C3"), found);
    }
}
