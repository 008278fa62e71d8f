// Stand-in for a printer of the LPAPI family (a device, not rebuilt): it answers the tag protocol
// "1F type len data ~sum" over a serial link as DzPrinter reads it. Tag 120 gets the device's
// information block (as a protocol-0 printer, its type alone; name 121, DPI 113, width 114 and
// maker 117 come each under its own tag), 119 its free buffer (in units of 500 bytes), 112 its
// status (0, idle); the print data is taken in, and every job height (tag 38) it receives counts
// as one page. It keeps the gap type (66), darkness (67), speed (68), gap length (69, in
// 0.01 mm), motor mode (71), auto power-off minutes (72) and language (73) it is sent, and answers
// each of those tags sent without data with the value it holds. As a protocol-0 printer it also
// answers its hardware version (122), software version (124) and address (125) each under its own
// tag. It answers none of the extended tags (series and internal names, flags, the start-byte
// probe) or the supported-value lists (82, 87, 89), as a printer of the older tag set does.
package standin;

import com.syrovia.data.DzPackage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public class StandInLabelPrinter implements StandInDevice {
    public final String name;
    public final String mac;
    /** Heights in dots of the pages received, in order. */
    public final List<Integer> pageHeights = Collections.synchronizedList(new ArrayList<>());
    public volatile int gapType = 2, darkness = 8, speed = 3, gapLength = 300;
    public volatile int motorMode = 0, autoPowerOff = 15, language = 0;
    /** The protocol byte of its information block; at 0 DzPrinter reads the settings tags too. */
    public volatile int protocol = 1;
    /** Hardware version 1.0 (one byte, the digits in hex) and software version. */
    private static final byte HARDWARE_VERSION = 0x10;
    private static final String SOFTWARE_VERSION = "1.0";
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
                // a protocol-0 printer gives its type alone and each field under its own tag
                return protocol == 0 ? frame(type, new byte[]{1}) : frame(type, informationBlock());
            case 121:
                return data.length == 0 ? frame(type, bytes(out -> writeString(out, name))) : null;
            case 113:
                return frame(type, bytes(out -> writeShort(out, dpi)));
            case 114:
                return frame(type, bytes(out -> writeShort(out, widthDots)));
            case 117:
                return frame(type, bytes(out -> writeString(out, "Stand-in")));
            case 119:
                // 64 units of 500 bytes free
                return frame(type, new byte[]{64});
            case 112:
                return frame(type, new byte[]{0});
            case 66:
                return data.length > 0 ? set(() -> gapType = data[0] & 0xFF) : frame(type, new byte[]{(byte) gapType});
            case 67:
                return data.length > 0 ? set(() -> darkness = data[0] & 0xFF) : frame(type, new byte[]{(byte) darkness});
            case 68:
                return data.length > 0 ? set(() -> speed = data[0] & 0xFF) : frame(type, new byte[]{(byte) speed});
            case 69:
                // sent in the unsigned form, read back as two bytes, high byte first
                return data.length > 0 ? set(() -> gapLength = unsigned(data))
                        : frame(type, new byte[]{(byte) (gapLength >> 8), (byte) gapLength});
            case 71:
                return data.length > 0 ? set(() -> motorMode = data[0] & 0xFF) : frame(type, new byte[]{(byte) motorMode});
            case 72:
                return data.length > 0 ? set(() -> autoPowerOff = unsigned(data))
                        : frame(type, new byte[]{(byte) (autoPowerOff >> 8), (byte) autoPowerOff});
            case 73:
                return data.length > 0 ? set(() -> language = data[0] & 0xFF) : frame(type, new byte[]{(byte) language});
            case 122:
                return frame(type, new byte[]{HARDWARE_VERSION});
            case 124:
                return frame(type, bytes(out -> writeString(out, SOFTWARE_VERSION)));
            case 125:
                // one entry: the address type (0x10, SPP) and the MAC
                return frame(type, bytes(out -> {
                    out.write(0x10);
                    writeMac(out);
                }));
            case 38:
                // the job height, in the unsigned form
                pageHeights.add(unsigned(data));
                return null;
            default:
                return null;
        }
    }

    private static byte[] bytes(Consumer<ByteArrayOutputStream> writer) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.accept(out);
        return out.toByteArray();
    }

    /** A setting is taken without a reply. */
    private static byte[] set(Runnable keep) {
        keep.run();
        return null;
    }

    /** Unsigned: one byte below 0xC0, else 0xC0 | high byte and low byte, or 0xC0 | top bits and two bytes. */
    private static int unsigned(byte[] data) {
        return data.length == 1 ? data[0] & 0xFF
                : data.length == 2 ? ((data[0] & 0x3F) << 8) | (data[1] & 0xFF)
                : ((data[0] & 0x3F) << 16) | ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
    }

    /**
     * Device type, a reserved word, layout version 2, attribute flags (0x1: no buffer
     * accounting), protocol word (main type 1, the protocol byte), manufacturer and name, address type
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
        writeInt(out, 0x00010000 | protocol << 8);
        writeString(out, "Stand-in");
        writeString(out, name);
        out.write(0);
        writeMac(out);
        writeShort(out, dpi);
        writeShort(out, widthDots);
        out.write(HARDWARE_VERSION);
        writeString(out, SOFTWARE_VERSION);
        out.write(15);
        out.write(1);
        out.write(5);
        return out.toByteArray();
    }

    private void writeMac(ByteArrayOutputStream out) {
        for (String part : mac.split(":")) {
            out.write(Integer.parseInt(part, 16));
        }
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    /** Unsigned: one byte below 0xC0, else 0xC0 | high byte, then the low byte; as the SDK's DzPackage writes it. */
    private static void writeShort(ByteArrayOutputStream out, int value) {
        byte[] bytes = new byte[2];
        out.write(bytes, 0, DzPackage.writeLength(bytes, 0, (short) value));
    }

    private static void writeString(ByteArrayOutputStream out, String text) {
        out.writeBytes(text.getBytes(StandardCharsets.UTF_8));
        out.write(0);
    }

    /** A frame 1F type len data ~sum, as the SDK's own package builds it. */
    private static byte[] frame(byte type, byte[] data) {
        return new DzPackage(type, data).toBytes();
    }
}
