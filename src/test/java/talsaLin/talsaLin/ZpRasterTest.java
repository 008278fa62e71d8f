package talsaLin.talsaLin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.Inflater;

/**
 * A zp page goes out as gzip-framed raster rows (1F 10 wl wh, then one bit a dot, black = 1),
 * followed by the feed that the label type asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class ZpRasterTest {

    @Test
    public void pageRowsThenFeed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        String mac = "00:11:22:33:44:55";
        zpBluetoothPrinter printer = new zpBluetoothPrinter(app);
        assertTrue(printer.openPrinterSync(mac));

        Bitmap page = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        page.setPixel(0, 0, Color.BLACK);
        page.setPixel(9, 1, Color.BLACK);
        // label type 1 (gap paper): feed to the next label afterwards
        printer.drawBitmap(page, 0, 0, 10, 2, 0, 1);

        InputStream sent = shadowOf(adapter.getRemoteDevice(mac)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
                .getOutputStreamSink();
        byte[] bytes = new byte[sent.available()];
        sent.read(bytes);
        assertArrayEquals(new byte[]{0x1D, 0x0C}, Arrays.copyOfRange(bytes, bytes.length - 2, bytes.length));

        // gzip: 10-byte header, deflate data, 8-byte trailer
        Inflater inflater = new Inflater(true);
        inflater.setInput(bytes, 10, bytes.length - 2 - 18);
        byte[] rows = new byte[64];
        int n = inflater.inflate(rows);
        assertArrayEquals(new byte[]{0x1F, 0x10, 2, 0, (byte) 0x80, 0, 0x1F, 0x10, 2, 0, 0, 0x40},
                Arrays.copyOf(rows, n));
    }
}
