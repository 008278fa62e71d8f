/*
 * Closes the socket's streams after the shadow's own close; with LinkPipe streams this marks both
 * pipes closed, so reads drain what is left and then end, and writes throw.
 */
package standin;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

/**
 * A Bluetooth socket whose close ends its link, as a device's does: both streams close, so the
 * SDK's old streams no longer reach the stand-in device, and the device's replies on that link
 * fail. Every test's sockets are these (robolectric.properties).
 */
@Implements(BluetoothSocket.class)
public class StandInBluetoothSocket extends ShadowBluetoothSocket {

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        getInputStream().close();
        getOutputStream().close();
    }
}
