/*
 * Builds each socket from a shadowed BluetoothSocket whose streams are replaced by reflection with
 * the ends of two new LinkPipes, and passes the opposite ends to the attached device's serve.
 * Every socket made gets a new pair of pipes, so a reconnect gets a fresh link.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.UUID;

/**
 * A Bluetooth device whose RFCOMM sockets, secure or not, reach the stand-in device attached for
 * its address (StandInDevice.attachBluetooth) over a pair of LinkPipes; with none attached the
 * socket can't be made. Closing the socket (StandInBluetoothSocket) closes both pipes.
 */
@Implements(BluetoothDevice.class)
public class StandInBluetoothDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        StandInDevice printer = StandInDevice.forAddress(device.getAddress());
        if (printer == null) {
            throw new IOException("no device answers at " + device.getAddress());
        }
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket link = Shadow.extract(socket);
        LinkPipe toDevice = new LinkPipe();
        LinkPipe toSdk = new LinkPipe();
        // What the SDK writes goes into toDevice for the device to read; what the device writes
        // into toSdk is what the SDK reads.
        ReflectionHelpers.setField(link, "outputStream", toDevice.out);
        ReflectionHelpers.setField(link, "inputStream", toSdk.in);
        printer.serve(toDevice.in, toSdk.out);
        return socket;
    }

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // The secure variant takes the same path, so both kinds of socket reach the same device.
        return createInsecureRfcommSocketToServiceRecord(uuid);
    }
}
