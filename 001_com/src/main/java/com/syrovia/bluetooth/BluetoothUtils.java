/*
 * Static helpers that wrap the default Android Bluetooth adapter and decide from device names
 * which devices are printers. Device lookups, bond queries and socket closing catch every
 * Throwable and fall back to null, an empty string, an empty set, false or bond state 10. Name
 * classification goes through parseName, which checks the text after the last dash against a
 * serial pattern and a check character, maps it to an AddressKind, and hands anything it rejects
 * to NameTypeParser. The prefix filters and the debug-mode name list are read lazily from resource
 * strings into static maps on first use.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;

import com.syrovia.common.IntHolder;
import com.syrovia.common.Logger;
import com.syrovia.printer.DzPrinter;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.IDzPrinter.AddressType;
import com.syrovia.printer.IDzPrinter.PrinterAddress;
import com.syrovia.printer.PrinterStrings;
import com.syrovia.view.ResourceStrings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class BluetoothUtils {
    private static Logger log = Logger.getLogger("Bluetooth.Utils");
    /**
     * The well-known Serial Port Profile service UUID.
     */
    public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Maps an upper-case prefix to allow (TRUE) or deny (FALSE); null until isAllowedName first
     * loads it, and empty when no filters are configured.
     */
    private static HashMap<String, Boolean> filterNames = null;
    /**
     * True when the filter text has at least one '+' or unsigned entry; prefixes missing from
     * filterNames are then refused.
     */
    private static boolean hasAllowRules = false;
    /**
     * Upper-case device names from the lsppPrinterNames resource, built on the first isLsppName
     * call; only the keys are checked.
     */
    private static HashMap<String, Boolean> lsppNames = null;

    /**
     * Returns the adapter's bonded set, or a new empty set when there is no adapter or the call
     * throws.
     */
    private static Set<BluetoothDevice> getBondedDevices() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if(adapter != null) {
                return adapter.getBondedDevices();
            }
        }catch(Throwable e) {
            BluetoothUtils.log.errorf("BluetoothUtils.getBondedDevices() failed for %s", new Object[]{e.toString()});
        }

        return new HashSet<BluetoothDevice>();
    }

    /**
     * Keeps only the bonded devices whose names classify as something other than None; the null
     * check also covers a null set from the adapter.
     */
    public static Set<BluetoothDevice> getPrinterDevices() {
        Set<BluetoothDevice> bonded = BluetoothUtils.getBondedDevices();
        Set<BluetoothDevice> printers = new HashSet<BluetoothDevice>();
        if(bonded != null) {
            for(Object element: bonded) {
                if(BluetoothUtils.isPrinterDevice(((BluetoothDevice)element))) {
                    printers.add(((BluetoothDevice)element));
                }
            }
        }

        return printers;
    }

    /**
     * Resolves an address through the default adapter; null when there is no adapter or the lookup
     * throws, for example on a malformed address.
     */
    public static BluetoothDevice getRemoteDevice(String address) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if(adapter != null) {
                return BluetoothUtils.getRemoteDeviceSafe(adapter, address);
            }

            return null;
        }catch(Throwable e) {
            BluetoothUtils.log.errorf("BluetoothUtils.getRemoteDevice(%s) failed for %s", new Object[]{address, e.toString()});
            return null;
        }
    }

    /**
     * Same lookup against a caller-supplied adapter; failures are logged and turned into null
     * instead of being thrown.
     */
    public static BluetoothDevice getRemoteDeviceSafe(BluetoothAdapter adapter, String address) {
        if(adapter != null) {
            BluetoothDevice result = null;
            try {
                return adapter.getRemoteDevice(address);
            }catch(Throwable e) {
                BluetoothUtils.log.errorf("BluetoothUtils.getRemoteDevice(.., %s) failed for %s", new Object[]{address, e.toString()});
                result = null;
            }

            return result;
        }

        return null;
    }

    public static String getDeviceName(String address) {
        return BluetoothUtils.getDeviceNameSafe(BluetoothAdapter.getDefaultAdapter(), address);
    }

    /**
     * Gives an empty string when the device cannot be resolved or getName throws; otherwise it
     * returns whatever getName returns.
     */
    private static String getDeviceNameSafe(BluetoothAdapter adapter, String address) {
        try {
            BluetoothDevice device = BluetoothUtils.getRemoteDeviceSafe(adapter, address);
            if(device == null) {
                return "";
            }
            return device.getName();
        }catch(Throwable e) {
            return "";
        }
    }

    /**
     * Returns device.getAddress() passed through IntHolder.toUpperCase; null for a null device or
     * when either call throws.
     */
    public static String formatAddress(BluetoothDevice device) {
        if(device == null) {
            return null;
        }

        try {
            return IntHolder.toUpperCase(device.getAddress());
        }catch(Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Maps Android's device type: 1 (classic), 2 (LE) and 3 (dual-mode) become SPP, BLE and DUAL,
     * and unknown (0) or any other value falls back to SPP.
     */
    public static AddressType getAddressType(BluetoothDevice device) {
        if(device == null) {
            return null;
        }

        switch(device.getType()) {
            case 1: {
                return AddressType.SPP;
            }
            case 2: {
                return AddressType.BLE;
            }
            case 3: {
                return AddressType.DUAL;
            }
            default: {
                return AddressType.SPP;
            }
        }
    }

    /**
     * Type from the name alone: LSPP and SPP both become SPP, and any other kind, including None,
     * gives null.
     */
    public static AddressType getAddressTypeByName(String deviceName) {
        switch(BluetoothUtils.parseName(deviceName, true, null)) {
            case LSPP: 
            case SPP: {
                return AddressType.SPP;
            }
            case BLE: {
                return AddressType.BLE;
            }
            case Dual: {
                return AddressType.DUAL;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Null unless the name classifies as a printer; the address type comes from the name via
     * getAddressTypeByName, not from device.getType().
     */
    public static PrinterAddress toPrinterAddress(BluetoothDevice device) {
        if(BluetoothUtils.getDeviceType(device) == AddressKind.None) {
            return null;
        }

        return new PrinterAddress(device.getName(), device.getAddress(), BluetoothUtils.getAddressTypeByName(device.getName()));
    }

    public static int getBondState(String address) {
        return BluetoothUtils.getBondStateSafe(BluetoothAdapter.getDefaultAdapter(), address);
    }

    /**
     * 10 is BluetoothDevice.BOND_NONE, returned when the device cannot be resolved or getBondState
     * throws.
     */
    private static int getBondStateSafe(BluetoothAdapter adapter, String address) {
        try {
            BluetoothDevice device = BluetoothUtils.getRemoteDeviceSafe(adapter, address);
            if(device == null) {
                return 10;
            }

            return device.getBondState();
        }catch(Throwable e) {
            return 10;
        }
    }

    /**
     * Invokes createBond by reflection on the device's runtime class; a missing method, a null or
     * non-Boolean result or any other failure gives false.
     */
    public static boolean createBond(BluetoothDevice device) {
        try {
            return Boolean.class.cast(device.getClass().getMethod("createBond").invoke(device)).booleanValue();
        }catch(Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Encodes the PIN as UTF-8 bytes; a null PIN throws inside the try and yields false.
     */
    public static boolean setDevicePin(BluetoothDevice device, String pin) {
        try {
            return BluetoothUtils.setDevicePinBytes(device, pin.getBytes("UTF-8"));
        }catch(Throwable e) {
            return false;
        }
    }

    /**
     * Calls setPin(byte[]) by reflection, and like createBond returns false on any failure.
     */
    private static boolean setDevicePinBytes(BluetoothDevice device, byte[] pin) {
        try {
            return Boolean.class.cast(device.getClass().getMethod("setPin", byte[].class).invoke(device, new Object[]{pin})).booleanValue();
        }catch(Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Closes the input stream, the output stream and then the socket, each in its own try so that
     * a failure in one still lets the later ones run.
     */
    public static void closeSocket(BluetoothSocket socket) {
        if(socket != null) {
            try {
                socket.getInputStream().close();
            }catch(Throwable e) {
            }

            try {
                socket.getOutputStream().close();
            }catch(Throwable e) {
            }

            try {
                socket.close();
            }catch(Throwable e) {
            }
        }
    }

    /**
     * Cancels discovery only while it is running; a missing adapter or an error leaves the state
     * unchanged.
     */
    public static void cancelDiscovery() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if(adapter == null) {
                return;
            }

            if(adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
        }catch(Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Cuts the name at its last '-' (char 45): 'AB-CD-12' becomes 'AB-CD'. A name with no dash, or
     * whose last dash is its first character such as '-X', is returned unchanged.
     */
    public static String stripSuffix(String deviceName) {
        if(TextUtils.isEmpty(deviceName)) {
            return deviceName;
        }

        int dashIndex = deviceName.lastIndexOf(45);
        if(dashIndex <= 0) {
            return deviceName;
        }
        return deviceName.substring(0, dashIndex);
    }

    /**
     * None for a null device; otherwise classifies device.getName() through parseName without
     * options.
     */
    public static AddressKind getDeviceType(BluetoothDevice device) {
        if(device == null) {
            return AddressKind.None;
        }

        return BluetoothUtils.parseName(device.getName(), true, null);
    }

    public static AddressKind parseNameType(String deviceName) {
        return BluetoothUtils.parseName(deviceName, true, null);
    }

    /**
     * Like parseNameType, but a serial accepted by the checks in parseName also writes kind,
     * prefix, speed and the 0x1000 flag into options.
     */
    public static AddressKind parseNameWithOptions(String deviceName, DeviceOptions options) {
        return BluetoothUtils.parseName(deviceName, true, options);
    }

    /**
     * Empty names give None. The text after the last '-' must be at least eight characters and
     * match the serial pattern. An optional one- or two-letter prefix is then split off and must
     * pass isAllowedName, the check character must match, and two digits pick the kind. Each
     * rejection falls back to NameTypeParser.parse with the same options, on either the serial or
     * the whole name.
     */
    private static AddressKind parseName(String deviceName, boolean strict, DeviceOptions options) {
        if(TextUtils.isEmpty(deviceName)) {
            return AddressKind.None;
        }
        // In debug mode a name on the LSPP resource list is LSPP outright, but only while
        // isAllowedName("") is true, which happens only when no filters are configured.
        if(DzPrinter.isDebugMode() && BluetoothUtils.isLsppName(deviceName) && BluetoothUtils.isAllowedName("")) {
            return AddressKind.LSPP;
        }

        int dashIndex = deviceName.lastIndexOf(45);
        // Example: 'Printer-12345678' has its dash at 7 and length 16; 7 + 8 < 16, so the serial
        // is '12345678'.
        if(dashIndex > 0 && dashIndex + 8 < deviceName.length()) {
            String serial = deviceName.substring(dashIndex + 1);
            // Up to two capital letters, four or five digits, two or three digits or capitals,
            // then two digits; anything else goes to NameTypeParser.
            if(!Pattern.matches("^[A-Z]{0,2}[0-9]{4,5}[0-9A-Z]{2,3}[0-9]{2}$", serial)) {
                return NameTypeParser.parse(serial, options);
            }

            // Tested before the prefix is removed, so any serial with a prefix takes the
            // character-code branch below.
            boolean digitsOnly = TextUtils.isDigitsOnly(serial);
            String prefix = "";
            int prefixSum = 0;
            // A non-digit at index 1 can only mean a two-letter prefix under the pattern. 'AB'
            // weighs 65*11 + 66*13 = 1573, and a single 'A' weighs 65*17 = 1105.
            if(!Character.isDigit(serial.charAt(1))) {
                prefix = serial.substring(0, 2);
                serial = serial.substring(2);
                prefixSum = prefix.charAt(0) * 11 + prefix.charAt(1) * 13;
            }else if(!Character.isDigit(serial.charAt(0))) {
                prefix = serial.substring(0, 1);
                serial = serial.substring(1);
                prefixSum = prefix.charAt(0) * 17;
            }

            // The length test applies to the serial after its prefix is removed, and the prefix
            // must pass the name filters.
            if(serial.length() >= 8 && BluetoothUtils.isAllowedName(prefix)) {
                // The fourth character of the serial is a check digit.
                if(!digitsOnly || serial.length() >= 9 || serial.charAt(3) != '0') {
                    int checksum;
                    if(digitsOnly) {
                        // Digit values are weighted 2, 3 and 5 at positions 0 to 2, then 7 at even
                        // and 9 at odd positions from 4, skipping the check position 3. For
                        // '12345678' this gives 2 + 6 + 15 + 35 + 54 + 49 + 72 = 233.
                        checksum = prefixSum + ((serial.charAt(0) - '0') << 1) + (serial.charAt(1) - '0') * 3 + (serial.charAt(2) - '0') * 5;
                        for(int index = 4; index < serial.length(); index++) {
                            checksum += (serial.charAt(index) - '0') * ((index & 1) == 0 ? 7 : 9);
                        }
                    }else {
                        // The same weights are applied to raw character codes, so '0' counts as 48
                        // here, plus the prefix weight.
                        checksum = prefixSum + (serial.charAt(0) << 1) + serial.charAt(1) * 3 + serial.charAt(2) * 5;
                        for(int index = 4; index < serial.length(); index++) {
                            checksum += serial.charAt(index) * ((index & 1) == 0 ? 7 : 9);
                        }
                    }
                    // The sum's last decimal digit indexes the ten-character table, and that
                    // character must equal position 3; for 233 the index is 3, and a mismatch
                    // sends the serial to NameTypeParser.
                    if("5682904137".charAt(checksum % 10) != serial.charAt(3)) {
                        return NameTypeParser.parse(serial, options);
                    }
                }

                AddressKind kind;
                // Positions 1 to 2, read as a number, are divided by 20: 00 to 19 is SPP, 20 to 39
                // Dual, 40 to 59 BLE, and 60 to 99 falls back to NameTypeParser. '12345678' gives
                // 23 / 20 = 1, which is Dual.
                int group = Integer.parseInt(serial.substring(1, 3)) / 20;
                if(group == 0) {
                    kind = AddressKind.SPP;
                }else if(group == 1) {
                    kind = AddressKind.Dual;
                }else if(group == 2) {
                    kind = AddressKind.BLE;
                }else {
                    return NameTypeParser.parse(serial, options);
                }

                if(options != null) {
                    // With nine or more characters and a digit at position 4, that digit sets the
                    // 0x1000 flag when it is 5 or more, and digit % 5 picks the speed; digit 7
                    // sets the flag and gives speed 203.
                    if(serial.length() >= 9 && Character.isDigit(serial.charAt(4))) {
                        int digit = serial.charAt(4) - '0';
                        if(digit >= 5) {
                            options.flags |= 0x1000;
                        }else {
                            options.flags &= ~0x1000;
                        }
                        switch(digit % 5) {
                            case 0: {
                                options.speed = 360;
                                break;
                            }
                            case 1: {
                                options.speed = 180;
                                break;
                            }
                            case 2: {
                                options.speed = 203;
                                break;
                            }
                            case 3: {
                                options.speed = 300;
                                break;
                            }
                            case 4: {
                                options.speed = 600;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }else {
                        // Shorter serials clear the flag and take speed 203 without a prefix or
                        // 300 with one.
                        options.flags &= ~0x1000;
                        if(TextUtils.isEmpty(prefix)) {
                            options.speed = 203;
                        }else {
                            options.speed = 300;
                        }
                    }
                    options.kind = kind;
                    options.prefix = prefix;
                }

                return kind;
            }

            // Reached when isAllowedName rejects the prefix, since the pattern already guarantees
            // at least eight characters after it.
            return NameTypeParser.parse(serial, options);
        }

        // No dash after index 0, or fewer than eight characters after the last one: the whole name
        // goes to NameTypeParser.
        return NameTypeParser.parse(deviceName, options);
    }

    /**
     * Entries are unquoted, trimmed and upper-cased, and blank ones are dropped; the lookup
     * upper-cases the queried name the same way.
     */
    private static boolean isLsppName(String deviceName) {
        if(lsppNames == null) {
            synchronized(BluetoothUtils.class) {
                HashMap<String, Boolean> map = new HashMap<String, Boolean>();
                String[] names = IntHolder.splitList(ResourceStrings.getResourceString(PrinterStrings.lsppPrinterNames));
                if(names != null) {
                    for(Object element: names) {
                        String name = IntHolder.unquote(((String)element)).trim();
                        if(!TextUtils.isEmpty(name)) {
                            map.put(IntHolder.toUpperCase(name), Boolean.TRUE);
                        }
                    }
                }

                lsppNames = map;
            }
        }

        return lsppNames.containsKey(IntHolder.toUpperCase(deviceName));
    }

    /**
     * An empty filter list allows everything. Otherwise an empty prefix is refused, 'D' and 'O'
     * are always allowed, a listed prefix uses its flag, and an unlisted one is allowed only when
     * there are no allow rules. With filters '+AB, -CD', AB is allowed and CD and EF are refused;
     * with only '-CD', EF is allowed.
     */
    private static boolean isAllowedName(String prefix) {
        if(filterNames == null) {
            BluetoothUtils.loadFilterList(ResourceStrings.getResourceString(PrinterStrings.printerNameFilters));
        }
        if(filterNames.isEmpty()) {
            return true;
        }
        if(TextUtils.isEmpty(prefix)) {
            return false;
        }
        if("D".equals(prefix)) {
            return true;
        }
        if("O".equals(prefix)) {
            return true;
        }
        if(!filterNames.containsKey(prefix)) {
            return !BluetoothUtils.hasAllowRules;
        }

        return filterNames.get(prefix).booleanValue();
    }

    /**
     * Each entry is unquoted, trimmed and upper-cased. A leading '+' (43) or no sign adds an allow
     * rule, a leading '-' (45) adds a deny rule, and a sign with nothing after it is dropped. A
     * later entry for the same prefix overwrites an earlier one.
     */
    private static synchronized void loadFilterList(String filterText) {
        HashMap<String, Boolean> map = new HashMap<String, Boolean>();
        BluetoothUtils.hasAllowRules = false;
        String[] filters = IntHolder.splitList(filterText);
        if(filters != null) {
            for(Object element: filters) {
                String filter = IntHolder.toUpperCase(IntHolder.unquote(((String)element)).trim());
                if(!TextUtils.isEmpty(filter)) {
                    switch(filter.charAt(0)) {
                        case 43: {
                            filter = filter.substring(1).trim();
                            if(!TextUtils.isEmpty(filter)) {
                                map.put(filter, Boolean.TRUE);
                                BluetoothUtils.hasAllowRules = true;
                            }

                            break;
                        }
                        case 45: {
                            filter = filter.substring(1).trim();
                            if(!TextUtils.isEmpty(filter)) {
                                map.put(filter, Boolean.FALSE);
                            }

                            break;
                        }
                        default: {
                            map.put(filter, Boolean.TRUE);
                            BluetoothUtils.hasAllowRules = true;
                            break;
                        }
                    }
                }
            }
        }

        filterNames = map;
    }

    public static boolean isPrinterDevice(BluetoothDevice device) {
        if(BluetoothUtils.getDeviceType(device) != AddressKind.None) {
            return true;
        }

        return false;
    }

    public static boolean isPrinterName(String deviceName) {
        if(BluetoothUtils.parseName(deviceName, true, null) != AddressKind.None) {
            return true;
        }

        return false;
    }

    /**
     * Input with ':' after its first character is treated as a MAC address and matched
     * case-insensitively; otherwise it is split into names. Returns null when the printer list is
     * null or the input is empty.
     */
    public static PrinterAddress findPrinter(String deviceNameOrAddress) {
        List<PrinterAddress> printers = IDzPrinter.Factory.getAllPrinters();
        if(printers != null && !TextUtils.isEmpty(deviceNameOrAddress)) {
            PrinterAddress result = null;
            if(deviceNameOrAddress.indexOf(58) > 0) {
                for(Object printer: printers) {
                    if(deviceNameOrAddress.equalsIgnoreCase(((PrinterAddress)printer).macAddress)) {
                        return ((PrinterAddress)printer);
                    }
                }

                return result;
            }

            // Each listed name is compared with every printer's shown name, whole or with its '-'
            // suffix stripped; a later name that matches replaces the earlier result, so the last
            // matching name in the list wins.
            for(Object name: IntHolder.splitList(deviceNameOrAddress)) {
                String shownName = ((String)name);
                if(!TextUtils.isEmpty(shownName)) {
                    Iterator iterator = printers.iterator();
                    while(iterator.hasNext()) {
                        Object printer = iterator.next();
                        if(shownName.equalsIgnoreCase(((PrinterAddress)printer).shownName) || shownName.equalsIgnoreCase(BluetoothUtils.stripSuffix(((PrinterAddress)printer).shownName))) {
                            result = ((PrinterAddress)printer);
                            break;
                        }
                    }
                }
            }

            return result;
        }

        return null;
    }

    /**
     * Filled by parseNameWithOptions for accepted serials; clone makes the shallow field copy of
     * Object.clone.
     */
    public static final class DeviceOptions implements Cloneable {
        public short magic;  // = 0xffff9999
        public short reserved;  // = 0
        public AddressKind kind;
        public String prefix;
        public String pin;  // = "0000"
        public int flags;  // = 0
        public int speed;  // = 203

        public DeviceOptions() {
            super();
            this.magic = -26215;
            this.reserved = 0;
            this.pin = "0000";
            this.flags = 0;
            this.speed = 203;
        }

        /**
         * The catch cannot trigger, because the class implements Cloneable.
         */
        private DeviceOptions copyOptions() {
            try {
                return (DeviceOptions) super.clone();
            }catch(CloneNotSupportedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public final Object clone() {
            return this.copyOptions();
        }

        /**
         * Only checks that magic is nonzero, which holds for the constructor's value.
         */
        public final boolean isValid() {
            if(this.magic != 0) {
                return true;
            }

            return false;
        }
    }

    /**
     * Result of name classification; None means the name is not recognised as a printer.
     */
    public enum AddressKind {
        None,
        LSPP,
        SPP,
        BLE,
        Dual
    }
}
