package com.syrovia.bluetooth;

import android.text.TextUtils;

import com.syrovia.bluetooth.BluetoothUtils.AddressKind;
import com.syrovia.bluetooth.BluetoothUtils.DeviceOptions;

/**
 * Classifies a printer name that carries no serial number, such as "LP46NX" or "E1": such printers
 * are classic Bluetooth (SPP) printers, and the letters the name starts with are their prefix.
 */
final class NameTypeParser {
    private NameTypeParser() {
    }

    static AddressKind parse(String name, DeviceOptions options) {
        if (name == null || TextUtils.isEmpty(name = name.trim())) return AddressKind.None;
        if (options != null) {
            int letters = 0;
            while (letters < name.length() && Character.isLetter(name.charAt(letters))) letters++;
            options.kind = AddressKind.SPP;
            options.prefix = name.substring(0, letters);
        }
        return AddressKind.SPP;
    }
}
