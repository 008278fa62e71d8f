/*
 * Prepares the Bluetooth environment the example needs, launches ExampleActivity through its full
 * setup and keeps the main looper running until the activity's steps thread ends. The printer
 * address comes from the example.printer.mac system property, with a default when it is unset.
 */
package example;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.RealTimeSystemClock;
import standin.StandInBluetoothDevice;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example under Robolectric, the Android host: Bluetooth on, its permissions granted,
 * the device at example.printer.mac named as a printer of the packet protocol.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTimeSystemClock.class, StandInBluetoothDevice.class})
public class ExampleLauncher {

    @Test
    public void run() throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        String mac = System.getProperty("example.printer.mac", "DC:0D:30:12:34:56");
        shadowOf(adapter.getRemoteDevice(mac)).setName("B21-C2B0123456");
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // the SDK's print callbacks come on the main looper, which runs here while the steps run
        while (activity.steps.isAlive()) {
            // Each round runs the pending main-looper work, then waits at most 10 ms for the steps
            // thread, so the test ends as soon as that thread does.
            shadowOf(Looper.getMainLooper()).idle();
            activity.steps.join(10);
        }
    }
}
