// Part of the stand-in printers (devices that can't be had here, not rebuilt): what each of them
// serves over a link, which of them a Bluetooth address reaches, and the dots a bitmap prints as.
package standin;

import android.graphics.Bitmap;
import android.graphics.Color;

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

    /** The dots a printer's page holds for a bitmap sent whole, row by row: true where it is black. */
    static boolean[][] dotsOf(Bitmap bitmap) {
        boolean[][] dots = new boolean[bitmap.getHeight()][bitmap.getWidth()];
        for (int y = 0; y < dots.length; y++) {
            for (int x = 0; x < dots[y].length; x++) {
                dots[y][x] = bitmap.getPixel(x, y) == Color.BLACK;
            }
        }
        return dots;
    }
}
