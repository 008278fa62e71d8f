/*
 * Static helpers around the default BluetoothAdapter: listing bonded printers, resolving devices
 * by address, bonding and PIN setting by reflection, and closing sockets. The core is
 * parsePrinterTypeDetailed, which decides from a device name whether it is a printer and which
 * ConnectionKind it uses. It validates a coded serial after the last '-' with a check digit, falls
 * back to PrinterNameParser, and can fill a PrinterConfig. The LSPP name list and the prefix
 * filter rules are loaded lazily from resources into static caches. Many helpers catch Throwable
 * and return an empty set, null, false, "" or BOND_NONE instead of throwing.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;

import com.syrovia.common.Logger;
import com.syrovia.common.StringUtils;
import com.syrovia.printer.DzPrinter;
import com.syrovia.printer.IDzPrinter.AddressType;
import com.syrovia.printer.IDzPrinter.Factory;
import com.syrovia.printer.IDzPrinter.PrinterAddress;
import com.syrovia.printer.PrinterResources;
import com.syrovia.view.ResourceUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class BluetoothUtils {

    public final static UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static Logger log = Logger.getLogger("Bluetooth.Utils");
    /**
     * Upper-cased LSPP device names built once from resources by isLsppName; null until first use.
     */
    private static HashMap<String, Boolean> lsppNames = null;
    /**
     * Upper-cased prefix mapped to allow (true) or deny (false), loaded from the name-filter
     * resource; null until isAllowedByFilter first needs it.
     */
    private static HashMap<String, Boolean> filterRules = null;
    /**
     * True when at least one rule allows a prefix ('+X' or a bare 'X'); prefixes not listed are
     * then refused.
     */
    private static boolean hasFilterRules = false;


    /**
     * 访问已配对蓝牙设备
     */
    private static Set<BluetoothDevice> getBondedDevices() {
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null)
                return btAdapter.getBondedDevices();
        } catch (Throwable e) {
            log.warn("BluetoothUtils.getBondedDevices() failed for %s", e.toString());
        }
        // No adapter or any failure gives an empty set, so callers can iterate without a null
        // check.
        return new HashSet<>();
    }

    /**
     * 访问已配对的打印机设备
     */
    public static Set<BluetoothDevice> getPairedPrinterDevices() {
        Set<BluetoothDevice> devices = getBondedDevices();
        Set<BluetoothDevice> printers = new HashSet<>();
        if (devices != null) {
            for (BluetoothDevice device : devices) {
                // Keeps a device only when its name parses to a kind other than None.
                if (isPrinterDevice(device)) {
                    printers.add(device);
                }
            }
        }
        return printers;
    }

    /**
     * 根据MAC地址获取蓝牙设备
     *
     * @param address 蓝牙设备的MAC地址
     */
    public static BluetoothDevice getRemoteDevice(String address) {
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter == null) return null;
            return getRemoteDevice(btAdapter, address);
        } catch (Throwable e) {
            log.warn("BluetoothUtils.getRemoteDevice(%s) failed for %s", address, e.toString());
            return null;
        }
    }

    public static BluetoothDevice getRemoteDevice(BluetoothAdapter btAdapter, String address) {
        if (btAdapter == null) return null;
        // Any exception from the adapter, such as one for a malformed address, is logged and
        // turned into null.
        try {
            return btAdapter.getRemoteDevice(address);
        } catch (Throwable e) {
            log.warn("BluetoothUtils.getRemoteDevice(.., %s) failed for %s", address, e.toString());
            return null;
        }
    }

    public static String getDeviceName(String address) {
        return getDeviceName(BluetoothAdapter.getDefaultAdapter(), address);
    }

    private static String getDeviceName(BluetoothAdapter btAdapter, String address) {
        try {
            BluetoothDevice btDevice = getRemoteDevice(btAdapter, address);
            // An address that cannot be resolved, or any failure, yields an empty string.
            if (btDevice == null) return "";
            return btDevice.getName();
        } catch (Throwable e) {
        }
        return "";
    }

    public static String getFormattedAddress(BluetoothDevice btDevice) {
        if (btDevice == null) return null;
        String address;
        try {
            // Upper-cases the address; a null device or any failure gives null.
            address = StringUtils.toUpperCase(btDevice.getAddress());
        } catch (Throwable e) {
            e.printStackTrace();
            address = null;
        }
        return address;
    }

    public static AddressType getAddressType(BluetoothDevice btDevice) {
        if (btDevice == null) return null;
        switch (btDevice.getType()) {
            case BluetoothDevice.DEVICE_TYPE_LE:
                return AddressType.BLE;
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                return AddressType.DUAL;
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                return AddressType.SPP;
            // Classic and any unrecognised device type both map to SPP.
            default:
                return AddressType.SPP;
        }
    }

    public static AddressType getAddressTypeByName(String name) {
        // The type comes from the name's coded suffix, not from the device type; LSPP and SPP
        // share AddressType.SPP, and None gives null.
        switch (parsePrinterTypeDetailed(name, true, null)) {
            case Dual:
                return AddressType.DUAL;
            case LSPP:
            case SPP:
                return AddressType.SPP;
            case BLE:
                return AddressType.BLE;
            default:
                return null;
        }
    }

    public static PrinterAddress toPrinterAddress(BluetoothDevice btDevice) {
        // A null device or a name not recognised as a printer gives null; the address type is
        // derived from the name, not from getAddressType.
        if (getPrinterType(btDevice) == ConnectionKind.None) return null;
        return new PrinterAddress(btDevice.getName(), btDevice.getAddress(), getAddressTypeByName(btDevice.getName()));
    }

    public static int getBondState(String address) {
        return getBondState(BluetoothAdapter.getDefaultAdapter(), address);
    }

    private static int getBondState(BluetoothAdapter btAdapter, String address) {
        try {
            BluetoothDevice btDevice = getRemoteDevice(btAdapter, address);
            // An unresolvable address reports BOND_NONE, the same as an unbonded device.
            if (btDevice == null) return BluetoothDevice.BOND_NONE;
            return btDevice.getBondState();
        } catch (Throwable e) {
        }
        return BluetoothDevice.BOND_NONE;
    }

    /**
     * 绑定蓝牙设备
     */
    public static boolean bondDevice(BluetoothDevice device) {
        try {
            // createBond is looked up by reflection; any failure in lookup, invocation or unboxing
            // returns false.
            Method createBond = device.getClass().getMethod("createBond");
            return (Boolean) createBond.invoke(device);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean setPinCode(BluetoothDevice btDevice, String pinCode) {
        try {
            // The PIN is sent as UTF-8 bytes; a null pin throws here and ends as false.
            return setPinCode(btDevice, pinCode.getBytes("UTF-8"));
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * 设置蓝牙设备PIN码。
     *
     * @param btDevice 蓝牙设备。
     * @param pinCode  设置PIN码。
     */
    private static boolean setPinCode(BluetoothDevice btDevice, byte[] pinCode) {
        try {
            Class<?> btDeviceClass = btDevice.getClass();
            // setPin(byte[]) is reached by reflection; failures are printed and give false.
            Method setPin = btDeviceClass.getMethod("setPin", byte[].class);
            return (Boolean) setPin.invoke(btDevice, pinCode);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 关闭蓝牙Socket
     */
    public static void closeSocket(BluetoothSocket socket) {
        if (socket != null) {
            // Each close sits in its own try, so a failure on one stream still lets the other
            // stream and the socket close.
            try {
                socket.getInputStream().close();
            } catch (Throwable ignored) {
            }
            try {
                socket.getOutputStream().close();
            } catch (Throwable ignored) {
            }
            try {
                socket.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * 取消蓝牙搜索
     */
    public static void cancelDiscovery() {
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            // cancelDiscovery is only requested while a discovery is running.
            if (btAdapter != null && btAdapter.isDiscovering())
                btAdapter.cancelDiscovery();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static String trimAddressSuffix(String dev) {
        if (TextUtils.isEmpty(dev)) return dev;
        int p = dev.lastIndexOf('-');
        // Cuts at the last '-', e.g. "AB-123-XY" gives "AB-123"; a name with no '-', or with '-'
        // only at index 0, is returned unchanged.
        return p > 0 ? dev.substring(0, p) : dev;
    }

    /**
     * Result of name parsing; None means the name is not treated as a printer.
     */
    public enum ConnectionKind {
        None, LSPP, SPP, BLE, Dual
    }

    public static ConnectionKind getPrinterType(BluetoothDevice btDevice) {
        if (btDevice == null) return ConnectionKind.None;
        return parsePrinterTypeDetailed(btDevice.getName(), true, null);
    }

    public static ConnectionKind getPrinterTypeByName(String name) {
        return parsePrinterTypeDetailed(name, true, null);
    }

    /**
     * Same parse as the other lookups, but it also fills config with the kind, the prefix, the dpi
     * and the 0x1000 flag when the suffix is a valid code.
     */
    public static ConnectionKind parsePrinterType(String name, PrinterConfig config) {
        return parsePrinterTypeDetailed(name, true, config);
    }

    /**
     * Empty names are never printers. The part after the last '-' must be a coded serial; when it
     * is not, or it fails a check below, PrinterNameParser decides and config is left to it.
     */
    private static ConnectionKind parsePrinterTypeDetailed(String name, boolean checkDebug, PrinterConfig config) {
        if (TextUtils.isEmpty(name)) return ConnectionKind.None;

        //Debug模式下的LSPP模块，直接返回
        if (DzPrinter.isDebugMode() && isLsppName(name) && isAllowedByFilter("")) {
            return ConnectionKind.LSPP;
        }

        ConnectionKind retKind;
        int p = name.lastIndexOf('-');
        // A suffix must exist after the last '-' and be at least eight characters long; p + 8 >=
        // length means seven or fewer remain.
        if (p <= 0 || p + 8 >= name.length()) return PrinterNameParser.parse(name, config);

        // The suffix must be up to two letters, then four or five digits, then two or three digits
        // or capitals, then two digits; otherwise the suffix alone goes to PrinterNameParser.
        String s1 = name.substring(p + 1);
        // 蓝牙广播名最后10个字符任意字母、数字的组合，很容易误判，因此需要在这里对编码规则进行校验
        if (!Pattern.matches("^[A-Z]{0,2}[0-9]{4,5}[0-9A-Z]{2,3}[0-9]{2}$", s1))
            return PrinterNameParser.parse(s1, config);

        int sum = 0;
        // allNumber is taken before any prefix is stripped, so it is true only for a suffix
        // without a letter prefix.
        boolean allNumber = TextUtils.isDigitsOnly(s1);
        String mfs = "";
        // A letter at position 1 means a two-letter prefix, weighted 11 and 13 by character code;
        // otherwise a letter only at position 0 is a one-letter prefix weighted 17. The regex
        // guarantees the remaining code starts with at least four digits.
        if (!Character.isDigit(s1.charAt(1))) {
            mfs = s1.substring(0, 2);
            sum = (mfs.charAt(0) * 11) + (mfs.charAt(1) * 13);
            s1 = s1.substring(2);
        } else if (!Character.isDigit(s1.charAt(0))) {
            mfs = s1.substring(0, 1);
            sum = mfs.charAt(0) * 17;
            s1 = s1.substring(1);
        }
        // The code left after the prefix must still have eight characters, and its prefix must
        // pass the name filter.
        if (s1.length() < 8 || !isAllowedByFilter(mfs)) return PrinterNameParser.parse(s1, config);

        // An all-digit code of eight characters whose fourth digit is '0' skips the check digit.
        if (allNumber && s1.length() < 9 && s1.charAt(3) == '0') {
            // 纯数字的短编码且第4位为'0'时不做校验
        } else {
            // Positions 0-2 are weighted 2, 3 and 5, then positions from 4 on get 7 when even and
            // 9 when odd; position 3 is the check character and is left out. All-digit codes use
            // digit values, mixed codes use character codes.
            if (allNumber) {
                sum = sum
                        + (((int) (s1.charAt(0) - '0')) << 1)
                        + (((int) (s1.charAt(1) - '0')) * 3)
                        + (((int) (s1.charAt(2) - '0')) * 5);
                for (int i = 4; i < s1.length(); ++i) {
                    sum += ((int) (s1.charAt(i)) - '0') * ((i & 0x1) == 0 ? 7 : 9);
                }
            } else {
                sum = sum
                        + (((int) s1.charAt(0)) << 1)
                        + (((int) s1.charAt(1)) * 3)
                        + (((int) s1.charAt(2)) * 5);
                for (int i = 4; i < s1.length(); ++i) {
                    sum += ((int) (s1.charAt(i))) * ((i & 0x1) == 0 ? 7 : 9);
                }
            }
            // sum % 10 indexes the ten-character table, and the character found must equal
            // position 3, or the name goes to the fallback parser.
            if ("5682904137".charAt(sum % 10) != s1.charAt(3))
                return PrinterNameParser.parse(s1, config);
        }
        // Positions 1-2 are always digits here; their value / 20 picks the kind: 0-19 SPP, 20-39
        // Dual, 40-59 BLE, and 60 and up fall back, e.g. "25" gives 1, Dual.
        switch (Integer.parseInt(s1.substring(1, 3)) / 20) {
            case 0:
                retKind = ConnectionKind.SPP;
                break;
            case 1:
                retKind = ConnectionKind.Dual;
                break;
            case 2:
                retKind = ConnectionKind.BLE;
                break;
            default:
                return PrinterNameParser.parse(s1, config);
        }

        // Config is only written for names that reached a kind here.
        if (config != null) {
            // For a code of nine or more characters with a digit at position 4, that digit n sets
            // 0x1000 when n >= 5 and picks dpi from n % 5, e.g. n = 7 sets the flag and 7 % 5 = 2
            // gives 203.
            if (s1.length() >= 9 && Character.isDigit(s1.charAt(4))) {
                // 第5位数字决定0x1000标志位和分辨率
                int n = s1.charAt(4) - '0';
                config.flags = (n >= 5 ? (config.flags | 0x1000) : (config.flags & ~0x1000));
                switch (n % 5) {
                    case 0:
                        config.dpi = 360;
                        break;
                    case 1:
                        config.dpi = 180;
                        break;
                    case 2:
                        config.dpi = 203;
                        break;
                    case 3:
                        config.dpi = 300;
                        break;
                    case 4:
                        config.dpi = 600;
                        break;
                }
            } else {
                // Without that digit the flag is cleared, and dpi is 203 for an unprefixed code or
                // 300 for a prefixed one.
                config.flags = config.flags & ~0x1000;
                config.dpi = TextUtils.isEmpty(mfs) ? 203 : 300;
            }

            config.type = retKind;
            config.prefix = mfs;
        }
        return retKind;
    }

    /**
     * Settings derived from a printer name; magic marks the record as valid, and the other fields
     * start at defaults until the parser fills them.
     */
    public static final class PrinterConfig implements Cloneable {
        public short magic = (short) 0x9999;
        public short reserved = 0;
        public ConnectionKind type;
        public String prefix;
        public String pin = "0000";
        public int flags = 0;
        public int dpi = 203;

        /**
         * Field-by-field copy through Object.clone; null is returned if cloning throws.
         */
        private PrinterConfig copy() {
            try {
                return (PrinterConfig) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public final Object clone() {
            return copy();
        }

        /**
         * Valid whenever magic is non-zero, which the default 0x9999 satisfies.
         */
        public final boolean isValid() {
            return magic != 0;
        }
    }

    private static boolean isLsppName(String name) {
        // Built on first call: entries from the resource are split, trimmed and upper-cased,
        // blanks are skipped, and the map is assigned only once it is filled.
        if (lsppNames == null) {
            synchronized (BluetoothUtils.class) {
                HashMap<String, Boolean> tmp = new HashMap<>();
                String setting = ResourceUtils.getString(PrinterResources.lsppDeviceNames);
                String[] pairs = StringUtils.splitAny(setting);
                if (pairs != null) {
                    for (String pair : pairs) {
                        String item = StringUtils.nullToEmpty(pair).trim();
                        if (TextUtils.isEmpty(item)) continue;

                        String nm = StringUtils.toUpperCase(item);
                        tmp.put(nm, true);
                    }
                }
                lsppNames = tmp;
            }
        }

        // The lookup is case-insensitive because both sides are upper-cased.
        final boolean rslt = lsppNames.containsKey(StringUtils.toUpperCase(name));
        return rslt;
    }

    /**
     * Checked in order: no rules allows everything; an empty prefix is then refused; "D" and "O"
     * always pass; a listed prefix uses its flag; an unlisted prefix passes only when every rule
     * is a '-' deny.
     */
    private static boolean isAllowedByFilter(String prefix) {
        if (filterRules == null) {
            String cfg = ResourceUtils.getString(PrinterResources.nameFilters);
            loadFilterRules(cfg);
        }
        if (filterRules.isEmpty()) return true;
        if (TextUtils.isEmpty(prefix)) return false;
        if ("D".equals(prefix) || "O".equals(prefix)) return true;
        if (filterRules.containsKey(prefix)) return filterRules.get(prefix);
        return !hasFilterRules;
    }

    /**
     * Entries are upper-cased: '-X' denies X, while '+X' or a plain 'X' allows X and sets
     * hasFilterRules. A later entry for the same prefix replaces an earlier one, and a bare '-' or
     * '+' is ignored.
     */
    private synchronized static void loadFilterRules(String cfg) {
        HashMap<String, Boolean> tmp = new HashMap<>();
        hasFilterRules = false;
        String[] pairs = StringUtils.splitAny(cfg);
        if (pairs != null) {
            for (String pair : pairs) {
                String item = StringUtils.toUpperCase(StringUtils.nullToEmpty(pair).trim());
                if (TextUtils.isEmpty(item)) continue;

                switch (item.charAt(0)) {
                    case '-':
                        item = item.substring(1).trim();
                        if (!TextUtils.isEmpty(item)) {
                            tmp.put(item, false);
                        }
                        break;
                    case '+':
                        item = item.substring(1).trim();
                        if (!TextUtils.isEmpty(item)) {
                            tmp.put(item, true);
                            hasFilterRules = true;
                        }
                        break;
                    default:
                        tmp.put(item, true);
                        hasFilterRules = true;
                        break;
                }
            }
        }
        // The new map replaces the old one in a single assignment after it is complete.
        filterRules = tmp;
    }

    public static boolean isPrinterDevice(BluetoothDevice device) {
        return getPrinterType(device) != ConnectionKind.None;
    }

    public static boolean isPrinterName(String btName) {
        return parsePrinterTypeDetailed(btName, true, null) != ConnectionKind.None;
    }

    public static PrinterAddress findPrinterByName(String name) {
        // Returns null when the printer list is unavailable or the name is empty.
        List<PrinterAddress> allPrinters = Factory.getAllPrinters();
        if (allPrinters == null || TextUtils.isEmpty(name)) return null;

        PrinterAddress rslt = null;
        // A ':' after the first character marks a MAC address, matched case-insensitively against
        // macAddress.
        if (name.indexOf(':') > 0) {
            // 直接判断MAC地址是否相等
            for (PrinterAddress item : allPrinters) {
                if (name.equalsIgnoreCase(item.macAddress)) {
                    rslt = item;
                    break;
                }
            }
        } else {
            // 判断打印机名称是否相等(如：Y3-19713CXQ15 等于 Y3-19713CXQ15-2983(MAC地址) 或 Y3-19713CXQ15-2983)
            for (String s : StringUtils.splitAny(name)) {
                if (TextUtils.isEmpty(s)) continue;

                // Each token of name is compared with shownName as is and with its trailing '-'
                // part removed; break leaves only this inner loop, so a later matching token
                // replaces an earlier match.
                for (PrinterAddress item : allPrinters) {
                    if (s.equalsIgnoreCase(item.shownName) || s.equalsIgnoreCase(BluetoothUtils.trimAddressSuffix(item.shownName))) {
                        rslt = item;
                        break;
                    }
                }
            }
        }
        return rslt;
    }

}
