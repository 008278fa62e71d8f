/*
 * Tests how BluetoothUtils reads a printer's Bluetooth name. parseNameWithOptions returns the link
 * kind and fills a DeviceOptions with speed, flags and prefix. A name with a dash and a serial
 * whose check character matches is read from the serial digits. Other names fall back to a name
 * parser that accepts letters followed by digits and letters, and return None when nothing
 * matches.
 */
package com.syrovia.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.syrovia.bluetooth.BluetoothUtils.AddressKind;
import com.syrovia.bluetooth.BluetoothUtils.DeviceOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What a printer's Bluetooth name tells: its link (from the serial after the dash, guarded by a
 * check character) and its resolution.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothUtilsTest {

    @Test
    public void theSerialNumberGivesLinkAndResolution() {
        // A fresh DeviceOptions is made for each name, so values from an earlier parse never carry
        // over.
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
        // Changing the check character from 9 to 7 makes the serial rejected. The name then goes
        // to the name parser, which does not give BLE.
        assertNotEquals(AddressKind.BLE, BluetoothUtils.parseNameType("DT-14275678"));
        DeviceOptions options = new DeviceOptions();
        // "LP" is taken as the prefix, and the letters-then-digits-and-letters form makes it SPP.
        assertEquals(AddressKind.SPP, BluetoothUtils.parseNameWithOptions("LP46NX", options));
        assertEquals("LP", options.prefix);
        // An empty name gives None.
        assertEquals(AddressKind.None, BluetoothUtils.parseNameType(""));
    }

    @Test
    public void onlyLettersThenDigitsAndLettersNameAPrinterWithoutSerial() {
        // "E1" (letters then digits) is accepted as SPP. A name with spaces, letters only, or a
        // leading digit gives None.
        assertEquals(AddressKind.SPP, BluetoothUtils.parseNameType("E1"));
        assertEquals(AddressKind.None, BluetoothUtils.parseNameType("JBL Flip 5"));
        assertEquals(AddressKind.None, BluetoothUtils.parseNameType("Headphones"));
        assertEquals(AddressKind.None, BluetoothUtils.parseNameType("46NX"));
    }
}
