package com.melbebex.www.jcapi.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * JCAPI against a printer on the far end of Robolectric's SPP socket: the frames it builds, the
 * replies it parses, the firmware blocks it sends, and its label drawing at 8 dots a millimetre.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JCAPITest {

    /** JCAPI keeps the callback of its first getInstance, so the events list outlives each test. */
    private static final List<String> events = new CopyOnWriteArrayList<>();
    private final List<byte[]> received = new CopyOnWriteArrayList<>();
    private volatile int density = 2;
    private volatile boolean running = true;
    /** The dots the printer rebuilt from the row frames of a 20 x 10 mm label. */
    private final boolean[][] dots = new boolean[80][160];
    private JCAPI api;

    @Before
    public void connect() throws Exception {
        events.clear();
        api = JCAPI.getInstance(RuntimeEnvironment.getApplication(), new JCAPI.CallBack() {
            public void onConnectSuccess() { events.add("connected"); }
            public void onConnectFail() { events.add("failed"); }
            public void disConnect() { events.add("disconnected"); }
            public void onAbnormalResponse(int code) { events.add("abnormal " + code); }
            public void electricityChange(int level) { events.add("battery " + level); }
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // Robolectric hands every RFCOMM request of a test the same socket.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        new Thread(() -> printer(socket)).start();
        assertTrue(api.openPrinter(device));
    }

    @After
    public void close() {
        running = false;
        api.close();
    }

    @Test
    public void settingsAndInfoTravelAsXorFramesAndRepliesAreParsed() {
        assertTrue(events.contains("connected"));
        assertTrue(events.contains("battery 3"));
        assertEquals(3.12, api.getSoftWareVersion(), 1e-9);
        assertEquals("1-2-3-4-5", api.getDeviceSn());

        assertTrue(api.setPrintDensity(4));
        assertArrayEquals(new byte[]{0x55, 0x55, 0x21, 0x01, 0x04, 0x24, (byte) 0xAA, (byte) 0xAA}, last(0x21));
        assertEquals(4, api.getPrintDensity());
        int sent = received.size();
        assertFalse(api.setPrintDensity(6));
        assertEquals(sent, received.size());
    }

    @Test
    public void aLabelGoesOutAsRowFramesThatRebuildItsDots() {
        api.startJob(20, 10, 0, 1);
        api.startPage();
        api.drawRectangle(2, 2, 16, 6, 0.5, 0, 0);
        api.drawRectangle(12, 4, 4, 2, 0.5, 0, 1);
        api.endPage();
        assertTrue(api.commitJob(1));
        assertTrue(api.endJob());

        assertArrayEquals(frame(0x13, 0, 80), last(0x13));
        Bitmap page = api.printPreview(0);
        int black = 0;
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 160; x++) {
                assertEquals(x + "," + y, Color.red(page.getPixel(x, y)) < 128, dots[y][x]);
                black += dots[y][x] ? 1 : 0;
            }
        }
        assertTrue(black > 2 * 128);
    }

    @Test
    public void firmwareGoesOutIn200ByteBlocksWithTheirXor() throws Exception {
        byte[] firmware = new byte[450];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 7);
        }
        File file = File.createTempFile("firmware", ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(firmware);
        }

        assertEquals(0, api.sendUpdateFirmwareRequest("3.12", file.getPath()));

        assertArrayEquals(frame(0xF5, 3, 12), last(0xF5));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int blocks = 0;
        for (byte[] f : received) {
            if ((f[2] & 0xFF) == 0x9B) {
                int n = f[5] & 0xFF;
                assertEquals(blocks, f[4]);
                assertEquals(blocks < 2 ? 200 : 50, n);
                int xor = 0;
                for (int i = 2; i < 6 + n; i++) {
                    xor ^= f[i];
                }
                assertEquals((byte) xor, f[6 + n]);
                data.write(f, 6, n);
                blocks++;
            }
        }
        assertArrayEquals(firmware, data.toByteArray());
        assertArrayEquals(new byte[]{0x55, 0x55, (byte) 0x9C, 0, 0, 1, 1, (byte) 0x9C, (byte) 0xAA, (byte) 0xAA}, last(0x9C));
    }

    @Test
    public void barcodeAndTextStayInTheirBoxesAndABarcodeAsWideAsThePageIsLeftOut() {
        // Code 128 of 8 digits: start, 4 pairs, check and stop modules.
        assertEquals(79, api.getBarCodeStandardWidth("12345678", 20));
        assertEquals(-1, api.getBarCodeStandardWidth("12ab", 23));

        api.startJob(40, 30, 0, 1);
        api.startPage();
        api.drawBarCode("12345678", 20, 2, 2, 30, 10, 3, 0, 0);
        api.drawText("ABCDEFGHIJKLMNOP", 2, 12, 10, 8, 3, 0, 1f, 0, 0, 0, false, Typeface.DEFAULT);
        api.drawBarCode("12345678", 20, 0, 21, 40, 5, 0, 0, 0);
        api.endPage();
        Bitmap page = api.printPreview(0);

        assertEquals(320, page.getWidth());
        assertEquals(240, page.getHeight());
        int[] bars = darkBox(page, 0, 96);
        assertEquals(16, bars[0]);
        assertTrue(bars[1] > 16 + 240 - 8 && bars[1] < 16 + 240);
        // the bars end 3 mm above the box's bottom, where their caption stands
        assertEquals(16, bars[2]);
        assertNull(darkBox(page, 16 + 56, 16 + 58));
        assertTrue(bars[3] > 16 + 58 && bars[3] < 16 + 80);
        int[] text = darkBox(page, 96, 168);
        assertTrue(text[0] >= 16 && text[1] < 16 + 80);
        assertTrue(text[2] > 96 + 8 && text[3] < 160 - 8);
        assertNull(darkBox(page, 168, 240));
    }

    /** left, right, top, bottom of the dark pixels in rows from..to, or null. */
    private static int[] darkBox(Bitmap page, int from, int to) {
        int[] box = null;
        for (int y = from; y < to; y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                if (Color.red(page.getPixel(x, y)) < 128) {
                    if (box == null) {
                        box = new int[]{x, x, y, y};
                    }
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.max(box[1], x);
                    box[3] = y;
                }
            }
        }
        return box;
    }

    private byte[] last(int cmd) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if ((received.get(i)[2] & 0xFF) == cmd) {
                return received.get(i);
            }
        }
        return null;
    }

    private static byte[] frame(int cmd, int... data) {
        byte[] f = new byte[data.length + 7];
        f[0] = f[1] = 0x55;
        f[2] = (byte) cmd;
        f[3] = (byte) data.length;
        int xor = cmd ^ data.length;
        for (int i = 0; i < data.length; i++) {
            f[4 + i] = (byte) data[i];
            xor ^= data[i];
        }
        f[4 + data.length] = (byte) xor;
        f[5 + data.length] = f[6 + data.length] = (byte) 0xAA;
        return f;
    }

    /** The printer: answers each frame the host writes, one reply a write. */
    private void printer(BluetoothSocket socket) {
        try {
            InputStream in = shadowOf(socket).getOutputStreamSink();
            OutputStream out = shadowOf(socket).getInputStreamFeeder();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            while (running) {
                // a pipe wakes its reader only once a second unless polled
                if (in.available() == 0) {
                    Thread.sleep(5);
                    continue;
                }
                buf.write(in.read());
                byte[] b = buf.toByteArray();
                int cmd = b.length > 2 ? b[2] & 0xFF : -1;
                int size = b.length < 6 ? 0 : cmd == 0x9B ? (b[5] & 0xFF) + 9 : cmd == 0x9C ? 10 : (b[3] & 0xFF) + 7;
                if (size == 0 || b.length < size) {
                    continue;
                }
                buf.reset();
                received.add(b);
                Thread.sleep(20);
                out.write(reply(cmd, b));
                if (cmd == 0xF5) {
                    Thread.sleep(150);
                    out.write(new byte[]{0x55, 0x55, (byte) 0x9A, 0, 0, 0, 0, (byte) 0x9A, (byte) 0xAA, (byte) 0xAA});
                }
            }
        } catch (Exception e) {
            // the host closed the link
        }
    }

    private byte[] reply(int cmd, byte[] f) {
        if (cmd >= 0x83 && cmd <= 0x85) {
            int row = (f[4] & 0xFF) * 256 + (f[5] & 0xFF);
            int repeat = f[cmd == 0x84 ? 6 : 9] & 0xFF;
            for (int r = row; r < row + repeat; r++) {
                for (int i = 10; cmd != 0x84 && i < 4 + (f[3] & 0xFF); i++) {
                    if (cmd == 0x83) {
                        dots[r][(f[i] & 0xFF) * 256 + (f[++i] & 0xFF)] = true;
                    } else {
                        for (int bit = 0; bit < 8; bit++) {
                            dots[r][(i - 10) * 8 + bit] = (f[i] & (0x80 >> bit)) != 0;
                        }
                    }
                }
            }
            return new byte[0];
        }
        switch (cmd) {
            case 0x01:
            case 0x03:
            case 0x13:
            case 0xE3:
            case 0xF3:
                return frame(cmd + 1, 1);
            case 0x23:
                return frame(0x33, 1);
            case 0xC1:
                byte[] ok = frame(0xC2, 1);
                byte[] battery = frame(0x4A, 3);
                byte[] both = new byte[ok.length + battery.length];
                System.arraycopy(ok, 0, both, 0, ok.length);
                System.arraycopy(battery, 0, both, ok.length, battery.length);
                return both;
            case 0x40:
                switch (f[4]) {
                    case 0x01: return frame(0x41, density);
                    case 0x08: return frame(0x48, 1);
                    case 0x09: return frame(0x49, 3, 12);
                    case 0x0B: return frame(0x4B, 1, 2, 3, 4, 5);
                    default: return new byte[0];
                }
            case 0x21:
                density = f[4];
                return frame(0x31, 1);
            case 0xF5:
                return frame(0xF6, 1);
            case 0x9B:
                int next = f[4] + 1;
                return new byte[]{0x55, 0x55, (byte) 0x9A, 0, (byte) next, 0, 0, (byte) (0x9A ^ next), (byte) 0xAA, (byte) 0xAA};
            case 0x9C:
                return new byte[]{0x55, 0x55, (byte) 0x9D, 0, 0, 1, 1, (byte) 0x9D, (byte) 0xAA, (byte) 0xAA};
            default:
                return new byte[0];
        }
    }
}
