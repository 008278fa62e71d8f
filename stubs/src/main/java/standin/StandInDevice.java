// Part of the stand-in printers (devices that can't be had here, not rebuilt): what each of them
// serves over a link, and which of them a Bluetooth address reaches.
package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface StandInDevice {

    /** Devices reachable over Bluetooth, by address. */
    Map<String, StandInDevice> BLUETOOTH = new ConcurrentHashMap<>();

    /** Serves one link on its own thread: reads what the SDK sends from `fromSdk`, answers on `toSdk`. */
    void serve(InputStream fromSdk, OutputStream toSdk);

    /** Makes this device the one a Bluetooth socket to that address reaches. */
    default void attachBluetooth(String address) {
        BLUETOOTH.put(address.toUpperCase(), this);
    }

    /** The device attached for a Bluetooth address, or null. */
    static StandInDevice forAddress(String address) {
        return BLUETOOTH.get(address.toUpperCase());
    }
}
