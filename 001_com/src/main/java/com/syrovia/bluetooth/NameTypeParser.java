/*
 * Recognises printer names without a serial number by one pattern and reports them as SPP. When
 * options are given, it also stores the kind and the letters before the first digit.
 */
package com.syrovia.bluetooth;

import com.syrovia.bluetooth.BluetoothUtils.AddressKind;
import com.syrovia.bluetooth.BluetoothUtils.DeviceOptions;

/**
 * Classifies a printer name that carries no serial number, such as "LP46NX" or "E1": letters, then
 * a digit, then digits or letters, with no spaces. Such printers are classic Bluetooth (SPP)
 * printers, and the letters the name starts with are their prefix; any other name is no printer.
 */
final class NameTypeParser {
    private NameTypeParser() {
    }

    static AddressKind parse(String name, DeviceOptions options) {
        // Trimming happens inside the test, so " E1 " matches and the rest uses "E1"; null or no
        // match returns None and leaves options untouched.
        if (name == null || !(name = name.trim()).matches("[A-Za-z]+[0-9][0-9A-Za-z]*")) return AddressKind.None;
        if (options != null) {
            int letters = 0;
            while (letters < name.length() && Character.isLetter(name.charAt(letters))) letters++;
            options.kind = AddressKind.SPP;
            options.prefix = name.substring(0, letters);
        }
        return AddressKind.SPP;
    }
}
