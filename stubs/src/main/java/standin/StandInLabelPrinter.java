package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for a printer of the LPAPI family (a device, not rebuilt): it answers the tag protocol
 * "1F type len data ~sum" over a serial link as DzPrinter reads it. Tag 120 gets the device's
 * information block, 119 its free buffer (in units of 500 bytes), 112 its status (0, idle); the
 * print data is taken in, and every job height (tag 38) it receives counts as one page.
 */
public class StandInLabelPrinter implements StandInDevice {
    public final String name;
    public final String mac;
    /** Heights in dots of the pages received, in order. */
    public final List<Integer> pageHeights = Collections.synchronizedList(new ArrayList<>());
    private final int dpi;
    private final int widthDots;

    public StandInLabelPrinter(String name, String mac, int dpi, int widthDots) {
        this.name = name;
        this.mac = mac;
        this.dpi = dpi;
        this.widthDots = widthDots;
    }

    /** Answers on its own thread what arrives on fromSdk, until that stream ends. */
    @Override
    public void serve(InputStream fromSdk, OutputStream toSdk) {
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    int b = fromSdk.read();
                    if (b < 0) {
                        return;
                    }
                    if (b != 0x1F) {
                        continue;
                    }
                    int type = fromSdk.read();
                    int length = fromSdk.read();
                    int sum = type + length;
                    if (length >= 0xC0) {
                        int low = fromSdk.read();
                        sum += low;
                        length = ((length & 0x3F) << 8) | low;
                    }
                    byte[] data = new byte[length];
                    for (int i = 0; i < length; i++) {
                        data[i] = (byte) fromSdk.read();
                        sum += data[i] & 0xFF;
                    }
                    int check = fromSdk.read();
                    if (check != 0x88 && ((sum + check) & 0xFF) != 0xFF) {
                        continue;
                    }
                    byte[] reply = answer((byte) type, data);
                    if (reply != null) {
                        toSdk.write(reply);
                        toSdk.flush();
                    }
                }
            } catch (IOException e) {
                // the link was closed
            }
        }, "StandInLabelPrinter");
        thread.setDaemon(true);
        thread.start();
    }

    private byte[] answer(byte type, byte[] data) {
        switch (type) {
            case 120:
                return frame(type, informationBlock());
            case 119:
                // 64 units of 500 bytes free
                return frame(type, new byte[]{64});
            case 112:
                return frame(type, new byte[]{0});
            case 38:
                // the job height, unsigned: one byte below 0xC0, else 0xC0 | high byte and low byte
                // (the three-byte form leads with 0xC0 alone)
                int height = data.length == 1 ? data[0] & 0xFF
                        : data.length == 2 ? ((data[0] & 0x3F) << 8) | (data[1] & 0xFF)
                        : ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
                pageHeights.add(height);
                return null;
            default:
                return null;
        }
    }

    /**
     * Device type, a reserved word, layout version 2, attribute flags (0x1: no buffer
     * accounting), protocol word (main type 1, protocol 1), manufacturer and name, address type
     * and MAC, DPI and width, hardware version, software version, darkness count, suggested
     * minimum darkness and speed count.
     */
    private byte[] informationBlock() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.write(0);
        out.write(0);
        out.write(2);
        writeInt(out, 1);
        writeInt(out, 0x00010100);
        writeString(out, "Stand-in");
        writeString(out, name);
        out.write(0);
        for (String part : mac.split(":")) {
            out.write(Integer.parseInt(part, 16));
        }
        writeShort(out, dpi);
        writeShort(out, widthDots);
        out.write(0x10);
        writeString(out, "1.0");
        out.write(15);
        out.write(1);
        out.write(5);
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    /** Unsigned: one byte below 0xC0, else 0xC0 | high byte, then the low byte. */
    private static void writeShort(ByteArrayOutputStream out, int value) {
        if (value >= 0xC0) {
            out.write(0xC0 | (value >>> 8));
        }
        out.write(value);
    }

    private static void writeString(ByteArrayOutputStream out, String text) {
        out.writeBytes(text.getBytes(StandardCharsets.UTF_8));
        out.write(0);
    }

    private static byte[] frame(byte type, byte[] data) {
        byte[] frame = new byte[data.length + 4];
        frame[0] = 0x1F;
        frame[1] = type;
        frame[2] = (byte) data.length;
        int sum = (type & 0xFF) + data.length;
        for (int i = 0; i < data.length; i++) {
            frame[3 + i] = data[i];
            sum += data[i] & 0xFF;
        }
        frame[3 + data.length] = (byte) ~sum;
        return frame;
    }
}
