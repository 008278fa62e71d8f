/*
 * Drives one BLE printer connection as a state machine of numbered states. connect moves it into
 * the connect state, and GATT callbacks, posted back to its handler as tasks, feed events that
 * walk it through service discovery, enabling notifications on descriptors and MTU negotiation.
 * State 536870912 creates a DataForwarder that passes incoming bytes to the abstract onPrinterData
 * and onPrinterMessage. writeData sends a buffer in packetSize chunks written without response,
 * with room for one more buffer waiting, and setReadyState starts or stops RSSI polling. device,
 * gatt and the chosen characteristics are shared with the task classes under the printer's lock,
 * and disconnect clears them before the old gatt is closed. Timeouts and failures while
 * connecting, discovering services or enabling notifications send the machine to state 16777216,
 * whose entry calls disconnect.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.syrovia.common.AppUtils;
import com.syrovia.common.Logger;
import com.syrovia.common.StateMachine;
import com.syrovia.common.Settings;
import com.syrovia.common.IntValue;
import com.syrovia.common.IntHolder;
import com.syrovia.data.DzPackage;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.view.MainHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * 基于低功耗蓝牙（Bluetooth LE）的打印机类。
 */
public abstract class BluetoothBlePrinter extends StateMachine {
    public static final Logger LOG = Logger.getLogger("Printer.BluetoothBLE");
    /**
     * Client Characteristic Configuration descriptor UUID on the Bluetooth base UUID;
     * handleDescriptorState writes these before any other descriptor.
     */
    private static UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /**
     * MTU values tried in order by handleMtuState, starting at index 0 or 1; each granted one sets
     * packetSize to mtu - 3.
     */
    private static int[] MTU_SIZES = new int[] {153, 63, 23};
    /**
     * Non-null only while state 536870912 is active, being created on entry and nulled on leave;
     * isDataHandlerReady gates writeData and setReadyState on it.
     */
    private PackageReader dataHandler;
    /**
     * Filter handed to each DataForwarder created on entering state 536870912.
     */
    private PackageReader.PackageFilter writeListener;
    /**
     * Index into MTU_SIZES for the request in progress; once it passes the last entry,
     * handleMtuState stops retrying.
     */
    private int retryIndex;
    public final Context context;
    /**
     * Written by ConnectResultTask and cleared by disconnect, both under the printer's lock;
     * callbacks compare against gatt to drop events from an earlier connection.
     */
    public BluetoothDevice device;
    public BluetoothGatt gatt;
    /**
     * The characteristic every chunk is written to, chosen by setupCharacteristics, which enables
     * notifications on it or on another characteristic of the same service.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Characteristics with notifications enabled, with notifyCharacteristic first when it
     * notifies; handleDescriptorState collects their descriptors.
     */
    private List<BluetoothGattCharacteristic> characteristics;
    /**
     * Descriptors still to be written, consumed from the front; null outside state 271581184.
     */
    private List<BluetoothGattDescriptor> descriptors;
    /**
     * Bytes sent per characteristic write. It is reset to 20 on every new connection, and set from
     * each MTU the printer grants.
     */
    public int packetSize = 20;
    /**
     * The buffer being sent; while it is non-null a write is in progress and writeData queues
     * instead of starting. writeOffset and writeRemaining move by one chunk each time
     * writeCharacteristic is accepted.
     */
    private byte[] writeBuffer;
    private int writeOffset;
    private int writeRemaining;
    /**
     * A single waiting buffer; handleWriteState starts it once the current buffer runs out.
     */
    private byte[] pendingBuffer;
    private int pendingOffset;
    private int pendingLength;

    /**
     * A null context falls back to AppUtils.getContext(). The machine starts in state 16777216,
     * whose entry calls disconnect, and that call does nothing while gatt is null.
     */
    public BluetoothBlePrinter(Context context) {
        super("DzPrinter.BluetoothBLE");

        if (context == null)
            context = AppUtils.getContext();
        this.context = context;

        dispatchEvent(16777216);
    }

    public abstract void onPrinterState(BluetoothDevice device, IDzPrinter.PrinterState state);

    public abstract void onPrinterData(DzPackage dzPackage);

    public abstract void onPrinterMessage(String str);

    /**
     * Changes the filter of the current forwarder only, so it acts only while state 536870912 is
     * active; the next forwarder takes writeListener instead.
     */
    public final void addDataListener(PackageReader.PackageFilter listener) {
        dataHandler.setFilter(listener);
    }

    public abstract void onRssi(int rssi);

    /**
     * Kept for the data state: each new DataForwarder takes it as its filter.
     */
    public final void setWriteListener(PackageReader.PackageFilter listener) {
        writeListener = listener;
    }

    public abstract void onWriteResult(boolean success);

    /**
     * 判断回调函数是否可用
     */
    private boolean isDataHandlerReady() {
        // Reads under the same lock that handleDataState uses when it creates or clears the
        // forwarder.
        boolean ready = false;
        synchronized (this) {
            ready = dataHandler != null;
        }
        return ready;
    }

    /**
     * 通过deviceString连接蓝牙设备
     */
    public final boolean connect(String deviceString) {
        if (TextUtils.isEmpty(deviceString))
            return false;
        if (!AppUtils.isBluetoothEnabled())
            return false;

        // disconnect runs first so any previous gatt is detached; its close is posted to the same
        // main handler ahead of the ConnectTask.
        ensureHandler();
        disconnect();

        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address, and the
            // catch turns that into false.
            BluetoothDevice targetDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceString);
            if (targetDevice == null)
                return false;

            // The machine enters the connect state before the gatt exists, so its 10000 ms limit
            // also covers the wait until the ConnectTask runs.
            dispatchEvent(269484032);
            MainHandler.getMainHandler().post(new ConnectTask(this, targetDevice));
            return true;
        } catch (Throwable ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null both for skipped services and for services without characteristics, so callers
     * treat the two cases alike. For example, 0000180A-0000-1000-8000-00805F9B34FB has 180A
     * between 1800 and 2AFF and is skipped, while a vendor 128-bit UUID passes this check.
     */
    private static List<BluetoothGattCharacteristic> getUsableCharacteristics(BluetoothGattService bluetoothGattService) {
        String upper = IntHolder.toUpperCase(bluetoothGattService.getUuid().toString());
        // 0000xxxx-0000-1000-8000-00805F9B34FB is the Bluetooth base UUID; the standard 16-bit
        // services from 1800 to 2AFF on it are skipped.
        if (upper.startsWith("0000") && upper.endsWith("-0000-1000-8000-00805F9B34FB")
                && upper.substring(4, 8).compareTo("1800") >= 0 && upper.substring(4, 8).compareTo("2AFF") <= 0) {
            return null;
        }
        if ("FFC0".equals(IntHolder.substring4To8(upper, 4, 8)) || (upper.length() <= 4 && (upper.compareTo("1800") >= 0 && upper.compareTo("2AFF") <= 0 || "FFC0".equals(upper)))) {
            return null;
        }
        List<BluetoothGattCharacteristic> characteristics = bluetoothGattService.getCharacteristics();
        if (characteristics == null || characteristics.size() <= 0) {
            return null;
        }
        return characteristics;
    }

    /**
     * Picks the characteristic for writes and builds the list of notifying ones, returning false
     * when no service offers a usable characteristic or none notifies. Property bit 16 is
     * PROPERTY_NOTIFY and bit 4 is PROPERTY_WRITE_NO_RESPONSE.
     */
    private boolean setupCharacteristics(List<BluetoothGattService> services) {
        if (services == null || services.size() <= 0) {
            return false;
        }
        if (gatt == null)
            return false;

        // prefer a characteristic that can both notify and be written without response
        for (BluetoothGattService bluetoothGattService : services) {
            // The outer loops test this at the top because the inner break only leaves the
            // characteristic loop.
            if (notifyCharacteristic != null) {
                break;
            }
            List<BluetoothGattCharacteristic> usableCharacteristics = getUsableCharacteristics(bluetoothGattService);
            if (usableCharacteristics != null) {
                for (BluetoothGattCharacteristic characteristic3 : usableCharacteristics) {
                    if ((characteristic3.getProperties() & 16) != 0 && (characteristic3.getProperties() & 4) != 0) {
                        try {
                            // A characteristic whose notification cannot be enabled locally is
                            // passed over, and the search goes on.
                            if (gatt.setCharacteristicNotification(characteristic3, true)) {
                                notifyCharacteristic = characteristic3;
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // otherwise take the first writable characteristic of a service that has a notifying one
        for (BluetoothGattService bluetoothGattService2 : services) {
            if (notifyCharacteristic != null) {
                break;
            }
            List<BluetoothGattCharacteristic> usableCharacteristics2 = getUsableCharacteristics(bluetoothGattService2);
            if (usableCharacteristics2 != null) {
                BluetoothGattCharacteristic writeCharacteristic = null;
                Iterator<BluetoothGattCharacteristic> iterator = usableCharacteristics2.iterator();
                while (iterator.hasNext()) {
                    BluetoothGattCharacteristic candidate = iterator.next();
                    if ((candidate.getProperties() & 4) != 0) {
                        writeCharacteristic = candidate;
                        break;
                    }
                }
                if (writeCharacteristic != null) {
                    // Example: a service with W (write without response only) and N (notify only)
                    // enables N but picks W for writing, so the list below does not start with W.
                    for (BluetoothGattCharacteristic characteristic6 : usableCharacteristics2) {
                        if ((characteristic6.getProperties() & 16) != 0) {
                            try {
                                if (gatt.setCharacteristicNotification(characteristic6, true)) {
                                    notifyCharacteristic = writeCharacteristic;
                                    break;
                                }
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        if (notifyCharacteristic == null) {
            return false;
        }
        // Every notifying characteristic of the usable services ends up here, so all of them get
        // their descriptors written in the next state.
        characteristics = new ArrayList<BluetoothGattCharacteristic>();
        if ((notifyCharacteristic.getProperties() & 16) != 0) {
            characteristics.add(notifyCharacteristic);
        }
        for (BluetoothGattService bluetoothGattService3 : services) {
            List<BluetoothGattCharacteristic> usableCharacteristics3 = getUsableCharacteristics(bluetoothGattService3);
            if (usableCharacteristics3 != null) {
                for (BluetoothGattCharacteristic characteristic7 : usableCharacteristics3) {
                    if (characteristic7 != notifyCharacteristic && (characteristic7.getProperties() & 16) != 0) {
                        characteristics.add(characteristic7);
                    }
                }
            }
        }
        if (!characteristics.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing while gatt is null. The fields are cleared under the lock first, so
     * isCurrentGatt rejects any later callback from the old gatt; closing and the Disconnected
     * report follow through DisconnectTask and DisconnectResultTask.
     */
    public final void disconnect() {
        final BluetoothGatt bluetoothGatt = gatt;
        if (bluetoothGatt != null) {
            // Local copies keep the old gatt and device for the posted task after the fields are
            // nulled.
            final BluetoothDevice bluetoothDevice = device;
            synchronized (this) {
                device = null;
                gatt = null;
                notifyCharacteristic = null;
                characteristics = null;
            }
            MainHandler.getMainHandler().post(new DisconnectTask(this, bluetoothGatt, bluetoothDevice));
        }
    }

    // events: 2130706673 state entered, 2130706674 state left, 2130706675 timer,
    // 2130706676 delay timer, 2130706678 state timer
    @Override // com.syrovia.common.MessageListener
    public final int onStateEvent(final int state, final int event, final int arg, final Object obj) {
        switch (state) {
            case 16777216:
                // Entering this state tears down the connection; setup timeouts and failures lead
                // here.
                if (event == 2130706673) {
                    disconnect();
                }
                return 0;
            case 268435456:
                if (event == 2130706673) {
                    // Reports Connecting and arms a 10000 ms limit; if event 2130706678 fires, the
                    // machine goes to state 16777216.
                    onPrinterState(device, IDzPrinter.PrinterState.Connecting);
                    enterFourthStateDelayed(10000);
                } else if (event == 2130706674) {
                    enterFourthState();
                } else if (event == 2130706678) {
                    dispatchEvent(16777216);
                    return 1;
                }
                return 0;
            case 269484032:
                return handleConnectState(event, arg);
            case 270532608:
                return handleServicesState(event, arg);
            case 271581184:
                return handleDescriptorState(event);
            case 272629760:
                return handleMtuState(event, arg);
            case 536870912:
                return handleDataState(event, obj);
            case 537919488:
                // A write request moves this state to 538968320, which starts sending writeBuffer.
                if (event == 513) {
                    dispatchEvent(538968320);
                    return 1;
                }
                // setReadyState(true) starts RSSI polling in state 537920512, while false is
                // consumed here without a change.
                if (event == 514) {
                    if (arg != 0) {
                        dispatchEvent(537920512);
                    }
                    return 1;
                }
                return 0;
            case 537920512:
                return handleRssiState(event, arg, obj);
            case 538968064:
                // A write result with a non-zero status while a buffer is being sent fails the
                // whole write.
                if (event == 257) {
                    if (writeBuffer != null && arg != 0) {
                        onWriteFinished(false);
                    }
                    return 1;
                } else if (event == 2130706678) {
                    onWriteFinished(false);
                    return 1;
                } else if (event == 2130706673) {
                    // When at least two bytes remain, the second one is logged as the command
                    // byte.
                    if (LOG.isDebug())
                        LOG.debug(new StringBuilder("mBluetoothGatt.writeCharacteristic() start ").append(writeRemaining).append(
                                writeRemaining < 2 ? "" : new StringBuilder(", command ").append(
                                IntValue.toHex(writeBuffer[writeOffset + 1], false)).toString()).toString());
                    // Overall limit of 3 ms per remaining byte plus 3000 ms, so 1000 bytes give
                    // 6000 ms; event 2130706678 then fails the write.
                    enterFourthStateDelayed((writeRemaining * 3) + 3000);
                    return 0;
                } else if (event == 2130706674) {
                    if (LOG.isDebug())
                        LOG.debug("mBluetoothGatt.writeCharacteristic() finished.");
                    // Leaving drops both the current and the waiting buffer, so a write cut short
                    // is not resumed.
                    pendingBuffer = null;
                    writeBuffer = null;
                    enterFourthState();
                    return 0;
                } else {
                    return 0;
                }
            case 538968320:
                return handleWriteState(event);
            case 538968576:
                // After a chunk write with status 0, the next chunk follows in 4 ms, or in 2 ms
                // once packetSize is above 20; a non-zero status is not consumed here.
                if (event == 257) {
                    if (writeBuffer != null && arg == 0) {
                        enterStateDelayed(packetSize <= 20 ? 4 : 2);
                    }
                    return 0;
                }
                switch (event) {
                    case 2130706673:
                        // If no write result arrives, the next chunk is still sent after 3 ms per
                        // packet byte plus 2000 ms, so 2060 ms at 20 bytes.
                        enterStateDelayed((packetSize * 3) + 2000);
                        break;
                    case 2130706674:
                        enterFirstState();
                        break;
                    case 2130706675:
                        // The timer leads back to state 538968320, which writes the next chunk or
                        // finishes.
                        dispatchEvent(538968320);
                        return 1;
                    default:
                        break;
                }
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Waits for event 1 from ConnectionStateTask, with the new connection state as arg; entry arms
     * a 10000 ms limit that ends in state 16777216.
     */
    private int handleConnectState(int event, int arg) {
        if (event != 1) {
            switch (event) {
                case 2130706673:
                    enterStateDelayed(10000);
                    break;
                case 2130706674:
                    enterFirstState();
                    break;
                case 2130706675:
                    dispatchEvent(16777216);
                    return 1;
                default:
                    break;
            }
            return 0;
        }
        // Any other state in event 1 is consumed without a transition; for a disconnected state,
        // ConnectionStateTask calls disconnect itself.
        if (arg == BluetoothProfile.STATE_CONNECTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    // Requested before discovery on API 21 and later, where the call exists; a
                    // failure here is logged and ignored.
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            try {
                // discoverServices only starts discovery; state 270532608 then waits for event 2
                // carrying its status.
                if (gatt.discoverServices()) {
                    dispatchEvent(270532608);
                    return 1;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            dispatchEvent(16777216);
        }
        return 1;
    }

    /**
     * Entry reports Connected2 and arms a 10000 ms limit. Event 2 with GATT_SUCCESS moves on only
     * if setupCharacteristics succeeds; another status, a false result or a thrown exception ends
     * in state 16777216.
     */
    private int handleServicesState(int event, int arg) {
        if (event != 2) {
            switch (event) {
                case 2130706673:
                    onPrinterState(device, IDzPrinter.PrinterState.Connected2);
                    enterStateDelayed(10000);
                    break;
                case 2130706674:
                    enterFirstState();
                    break;
                case 2130706675:
                    dispatchEvent(16777216);
                    return 1;
                default:
                    break;
            }
            return 0;
        }
        if (arg == BluetoothGatt.GATT_SUCCESS) {
            try {
                if (setupCharacteristics(gatt.getServices())) {
                    dispatchEvent(271581184);
                    return 1;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        dispatchEvent(16777216);
        return 1;
    }

    /**
     * Writes ENABLE_NOTIFICATION_VALUE to the collected descriptors one at a time. Event 3, whose
     * status is not checked, and the delay timer 2130706676 both step to the next descriptor;
     * timer 2130706675 gives up to state 16777216.
     */
    private int handleDescriptorState(int event) {
        if (event != 3) {
            switch (event) {
                case 2130706673: {
                    // client configuration descriptors first, then all others
                    List<BluetoothGattDescriptor> otherDescriptors = new ArrayList<BluetoothGattDescriptor>();
                    descriptors = new ArrayList<BluetoothGattDescriptor>();
                    // Example: characteristics A and B, each with a client configuration
                    // descriptor and one other descriptor, give the order A.config, B.config,
                    // A.other, B.other.
                    for (BluetoothGattCharacteristic bluetoothGattCharacteristic : characteristics) {
                        List<BluetoothGattDescriptor> characteristicDescriptors = bluetoothGattCharacteristic.getDescriptors();
                        BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
                        if (descriptor != null) {
                            descriptors.add(descriptor);
                            otherDescriptors.addAll(characteristicDescriptors);
                            otherDescriptors.remove(descriptor);
                        } else {
                            otherDescriptors.addAll(characteristicDescriptors);
                        }
                    }
                    descriptors.addAll(otherDescriptors);
                    // 3000 ms limit for the first write, with the first step taken 10 ms after
                    // entry.
                    enterStateDelayed(3000);
                    enterSecondStateDelayed(10);
                    return 0;
                }
                case 2130706674:
                    descriptors = null;
                    enterFirstState();
                    enterSecondState();
                    return 0;
                case 2130706675:
                    dispatchEvent(16777216);
                    return 1;
                case 2130706676:
                    break;
                default:
                    return 0;
            }
        }
        // enable notifications on the next descriptor, or go on when none is left
        if (descriptors != null && !descriptors.isEmpty()) {
            BluetoothGattDescriptor remove = descriptors.get(0);
            descriptors.remove(0);
            try {
                // Each accepted write re-arms the 3000 ms limit and waits for the next event 3; a
                // refused or throwing write is skipped, and the next descriptor is tried after 10
                // ms.
                if (remove.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) && gatt.writeDescriptor(remove)) {
                    enterStateDelayed(3000);
                    return 1;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            enterSecondStateDelayed(10);
        } else {
            // requestMtu needs API 21, so older systems skip the MTU state.
            dispatchEvent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 272629760 : 537919744);
        }
        return 1;
    }

    /**
     * Requests MTU_SIZES[retryIndex], stepping down to smaller sizes. Event 4 with GATT_SUCCESS
     * ends negotiation, with packetSize already set by onMtuChanged; a refused request or running
     * past the last size also moves on, while a failed event 4 or the 3000 ms timer tries the next
     * size.
     */
    private int handleMtuState(int event, int arg) {
        if (event != 4) {
            switch (event) {
                case 2130706673: {
                    int useLargest;
                    // Below API 23, or on the one matched manufacturer, the 153 request is
                    // skipped.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || IntHolder.equalIgnoreCase(Build.MANUFACTURER, "LeMobile")) {
                        useLargest = 0;
                    } else {
                        useLargest = 1;
                    }
                    // With useLargest 1, retryIndex starts at 0 (153); with 0, it starts at 1
                    // (63).
                    retryIndex = useLargest ^ 1;
                    enterSecondStateDelayed(1);
                    return 0;
                }
                case 2130706674:
                    enterFirstState();
                    enterSecondState();
                    return 0;
                case 2130706675:
                    break;
                case 2130706676:
                    try {
                        if (gatt.requestMtu(MTU_SIZES[retryIndex])) {
                            enterStateDelayed(3000);
                            return 1;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    dispatchEvent(537919744);
                    return 1;
                default:
                    return 0;
            }
        }
        // Trace from index 0: a failed 153 moves to index 1 and requests 63 after 1 ms, then 23; a
        // failure at 23 makes retryIndex 3, and the machine moves on with packetSize unchanged.
        if ((event == 4 && arg == BluetoothGatt.GATT_SUCCESS) || ++retryIndex >= MTU_SIZES.length) {
            dispatchEvent(537919744);
        } else {
            enterSecondStateDelayed(1);
        }
        return 1;
    }

    /**
     * Owns the forwarder's lifetime: it is created with writeListener on entry and cleared on
     * leave, so incoming bytes, writeData and setReadyState work only inside this state. Event 258
     * carries a byte array for the forwarder.
     */
    private int handleDataState(int event, Object obj) {
        if (event != 258) {
            if (event == 2130706673) {
                synchronized (this) {
                    dataHandler = new DataForwarder(this);
                    dataHandler.setFilter(writeListener);
                }
                // Connected is reported only after the forwarder exists, so writeData is accepted
                // from then on.
                onPrinterState(device, IDzPrinter.PrinterState.Connected);
            } else if (event == 2130706674) {
                synchronized (this) {
                    dataHandler = null;
                }
            }
            return 0;
        }
        dataHandler.receiveBytes((byte[]) obj);
        return 1;
    }

    /**
     * Polls readRemoteRssi 10 ms after entry, then 300 ms after each result, or 3000 ms after a
     * refused or throwing read. Event 514 with arg 0 leaves for state 537919744.
     */
    private int handleRssiState(int event, int arg, Object obj) {
        if (event != 5) {
            if (event != 514) {
                switch (event) {
                    case 2130706673:
                        enterStateDelayed(10);
                        break;
                    case 2130706674:
                        enterFirstState();
                        break;
                    case 2130706675: {
                        boolean readRemoteRssi;
                        try {
                            readRemoteRssi = gatt.readRemoteRssi();
                        } catch (Throwable e) {
                            e.printStackTrace();
                            enterStateDelayed(3000);
                            return 1;
                        }
                        // An accepted read waits for event 5 without re-arming the timer.
                        if (readRemoteRssi) {
                            return 1;
                        }
                        enterStateDelayed(3000);
                        return 1;
                    }
                    default:
                        break;
                }
            } else if (arg == 0) {
                dispatchEvent(537919744);
            }
            return 0;
        }
        int intValue;
        // Only negative readings with GATT_SUCCESS reach onRssi, so -67 is reported and 0 is
        // dropped.
        if (arg == BluetoothGatt.GATT_SUCCESS && (obj instanceof Integer) && (intValue = (Integer) obj) < 0) {
            onRssi(intValue);
        }
        enterStateDelayed(300);
        return 1;
    }

    /**
     * Returns true once the buffer is started or queued, not once it is sent; the outcome comes
     * through onWriteResult. The buffer is kept by reference until sent, and with both slots full
     * a further call returns false.
     */
    public final boolean writeData(byte[] buffer, int offset, int length) {
        if (buffer == null || length <= 0)
            return false;
        if (length + 0 > buffer.length) {
            return false;
        }
        if (!isDataHandlerReady()) {
            return false;
        }

        if (this.writeBuffer != null) {
            if (pendingBuffer != null) {
                return false;
            }
            pendingBuffer = buffer;
            pendingOffset = 0;
            pendingLength = length;
            if (LOG.isInfo()) {
                LOG.info("BluetoothBLE.write(" + length + ") is pending successfully");
            }
            return true;
        }
        writeBuffer = buffer;
        writeOffset = 0;
        writeRemaining = length;
        // Among the handled states, only 537919488 consumes event 513; anywhere else the write is
        // refused and the buffer released.
        if (dispatchEventWithArg(513, 0, null) == 0) {
            writeBuffer = null;
            return false;
        }
        if (LOG.isInfo()) {
            LOG.info("BluetoothBLE.write(" + length + ") is submitted successfully");
        }
        return true;
    }

    /**
     * true moves state 537919488 to RSSI polling, and false moves RSSI polling back to state
     * 537919744; the result is whether the current state consumed event 514.
     */
    public final boolean setReadyState(boolean isReady) {
        if (!isDataHandlerReady()) {
            return false;
        }
        if (dispatchEventWithArg(514, isReady ? 1 : 0, null) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Sends min(writeRemaining, packetSize) bytes per timer, then waits in state 538968576 for the
     * result. Example: 50 bytes at packetSize 20 go out as 20, 20 and 10, then
     * onWriteFinished(true) runs unless a pending buffer is waiting.
     */
    private int handleWriteState(int event) {
        switch (event) {
            case 2130706673:
                enterStateDelayed(0);
                break;
            case 2130706674:
                enterFirstState();
                break;
            case 2130706675: {
                if (writeRemaining <= 0) {
                    // The pending buffer becomes the current one and is sent from its start 1 ms
                    // later.
                    if (pendingBuffer != null) {
                        writeBuffer = pendingBuffer;
                        writeOffset = pendingOffset;
                        writeRemaining = pendingLength;
                        pendingBuffer = null;
                        if (LOG.isInfo())
                            LOG.info("BluetoothBLE.write(" + writeRemaining + ") for pending data");
                        enterStateDelayed(1);
                    } else {
                        onWriteFinished(true);
                    }
                    return 1;
                }

                try {
                    byte[] copyRange;
                    int count = Math.min(writeRemaining, packetSize);
                    byte[] source = writeBuffer;
                    int start = writeOffset;
                    int end = start + count;
                    // An end past the buffer is clipped, and an empty or out-of-range span leaves
                    // copyRange null.
                    if (source == null || start < 0 || end < 0 || start >= end || start >= source.length) {
                        copyRange = null;
                    } else {
                        if (end > source.length)
                            end = source.length;
                        copyRange = new byte[(end - start)];
                        Settings.copyBytes(copyRange, 0, source, start, end);
                    }
                    if (LOG.isDebug()) {
                        LOG.debug("mBluetoothGatt.writeCharacteristic() count = " + count);
                    }
                    // 1 is WRITE_TYPE_NO_RESPONSE.
                    notifyCharacteristic.setWriteType(1);
                    if (notifyCharacteristic.setValue(copyRange) && gatt.writeCharacteristic(notifyCharacteristic)) {
                        // The offset advances only when the write is accepted; a refused or
                        // throwing write fails the whole transfer.
                        writeOffset += count;
                        writeRemaining -= count;
                        dispatchEvent(538968576);
                        return 1;
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                onWriteFinished(false);
                return 1;
            }
            default:
                break;
        }
        return 0;
    }

    /**
     * Clears writeBuffer so writeData can start a new buffer, reports the result and moves to
     * state 537919744.
     */
    private void onWriteFinished(boolean success) {
        writeBuffer = null;
        if (success) {
            LOG.info("BluetoothBLE.writeFinished() success.");
        } else {
            LOG.error("BluetoothBLE.writeFinished() failed.");
        }
        onWriteResult(success);
        dispatchEvent(537919744);
    }

    /**
     * GattCallback and ConnectionStateTask check this so that events from a gatt detached by
     * disconnect are dropped.
     */
    public final boolean isCurrentGatt(BluetoothGatt toCompare) {
        boolean isCurrent = false;
        synchronized (this) {
            if (toCompare == gatt) {
                isCurrent = true;
            }
        }
        return isCurrent;
    }

    /**
     * Each callback ignores a gatt that is no longer current and hands the data to postToHandler
     * as a task, so the state machine handles the event on its handler rather than on the
     * callback's thread.
     */
    public final class GattCallback extends BluetoothGattCallback {
        public final BluetoothBlePrinter owner;

        public GattCallback() {
            owner = BluetoothBlePrinter.this;
        }

        /**
         * Callback indicating when GATT client has connected/disconnected to/from a
         * remote GATT server.
         *
         * @param gatt     GATT client
         * @param status   Status of the connect or disconnect operation.
         *                 {@link BluetoothGatt#GATT_SUCCESS} if the operation succeeds.
         * @param newState Returns the new connection state. Can be one of
         *                 {@link BluetoothProfile#STATE_DISCONNECTED} or
         *                 {@link BluetoothProfile#STATE_CONNECTED}
         */
        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (owner.isCurrentGatt(gatt)) {
                if (LOG.isDebug()) {
                    LOG.debug("MyBluetoothGattCallback.onConnectionStateChange(" + gatt.getDevice() + ", " + status + ", " + newState + ")");
                }
                owner.postToHandler(new ConnectionStateTask(this, gatt, status, newState));
            }
        }

        /**
         * Callback invoked when the list of remote services, characteristics and
         * descriptors for the remote device have been updated, ie new services have
         * been discovered.
         *
         * @param gatt   GATT client invoked {@link BluetoothGatt#discoverServices}
         * @param status {@link BluetoothGatt#GATT_SUCCESS} if the remote device
         *               has been explored successfully.
         */
        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (owner.isCurrentGatt(gatt)) {
                if (LOG.isDebug()) {
                    LOG.debug("MyBluetoothGattCallback.onServicesDiscovered(" + gatt.getDevice() + ", " + status + ")");
                }
                owner.postToHandler(new GattConnectedNotifier(this, gatt, status));
            }
        }

        /**
         * Callback indicating the result of a descriptor write operation.
         *
         * @param gatt   GATT client
         * @param status {@link BluetoothGatt#GATT_SUCCESS} if the operation succeeds.
         */
        @Override
        public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor result, int status) {
            super.onDescriptorWrite(gatt, result, status);
            if (owner.isCurrentGatt(gatt)) {
                if (LOG.isDebug()) {
                    LOG.debug("MyBluetoothGattCallback.onDescriptorWrite(" + gatt.getDevice() + ", " + status + ")");
                }
                owner.postToHandler(new GattDisconnectedNotifier(this, gatt, status));
            }
        }

        /**
         * Callback reporting the RSSI for a remote device connection.
         *
         * @param gatt Bluetooth GATT
         * @param rssi The RSSI value for the remote device
         * @param status {@link BluetoothGatt#GATT_SUCCESS} if the RSSI was read successfully
         */
        @Override
        public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            if (owner.isCurrentGatt(gatt)) {
                if (LOG.isDebug()) {
                    LOG.debug("MyBluetoothGattCallback.onReadRemoteRssi(" + gatt.getDevice() + ", " + rssi + ", " + status + ")");
                }
                owner.postToHandler(new GattValueNotifier(this, gatt, status, rssi));
            }
        }

        /**
         * Callback indicating a {@link BluetoothGatt#writeCharacteristic} operation
         * has completed.
         *
         * @param gatt Bluetooth GATT
         * @param characteristic Characteristic that was written to the associated
         *                       remote device.
         * @param status The result of the write operation
         */
        @Override
        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (owner.isCurrentGatt(gatt)) {
                if (LOG.isVerbose()) {
                    LOG.verbose("MyBluetoothGattCallback.onCharacteristicWrite(" + gatt.getDevice() + ", " + status + ")");
                }
                owner.postToHandler(new GattErrorNotifier(this, gatt, status));
            }
        }

        /**
         * Callback indicating the MTU for a given device connection has changed. It goes to the
         * state machine as event 4, carrying the status.
         *
         * @param gatt   GATT client
         * @param mtu    The new MTU size
         * @param status {@link BluetoothGatt#GATT_SUCCESS} if the MTU has been changed successfully
         */
        @Override
        public final void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (owner.isCurrentGatt(gatt)) {
                owner.postToHandler(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again when the task runs, because disconnect may have detached
                        // the gatt after posting.
                        if (owner.isCurrentGatt(gatt)) {
                            // Each write carries 3 bytes of ATT header, so MTU 23 leaves the default 20.
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                // For example, a granted 153 gives packetSize 150; a failed change
                                // keeps the previous size.
                                owner.packetSize = mtu - 3;
                            }
                            // The status goes as arg; handleMtuState treats only GATT_SUCCESS as
                            // the end of negotiation.
                            owner.dispatchEventWithArg(4, status, null);
                        }
                    }
                });
            }
        }

        /**
         * Callback triggered as a result of a remote characteristic notification.
         *
         * @param gatt GATT client the characteristic is associated with
         * @param characteristic Characteristic that has been updated as a result of a remote notification event.
         */
        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] value;
            if (owner.isCurrentGatt(gatt)) {
                value = characteristic.getValue();
                // Empty notifications are dropped before posting.
                if (value != null && value.length > 0) {
                    if (LOG.isVerbose()) {
                        LOG.verbose("MyBluetoothGattCallback.onCharacteristicChanged(" + gatt.getDevice() + ", " + value.length + ")");
                    }
                    owner.postToHandler(new GattDataNotifier(this, gatt, value));
                }
            }
        }
    }
}
