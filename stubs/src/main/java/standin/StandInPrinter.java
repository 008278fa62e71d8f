// Stand-in for a label printer of the packet protocol (55 55 cmd len data xor AA AA), a device that
// can't be had here. It answers the connect handshake, the heartbeat, the information queries and
// the settings as the SDK's own code reads them, from the state below (a setting it was sent is what
// it reports back), using the SDK's command table PrintCommands. It listens on TCP at its own
// loopback address (127.0.0.1 unless set) and can serve any pair of streams, such as Robolectric's
// Bluetooth socket streams for a device address. It keeps the Wi-Fi network it is given over a link
// (0xA1) and names it back (0xA4); it may hold an RFID label roll, which its information reply flags
// and its RFID queries (0x1A, read counts 0x54) report; as a protocol-4 printer it answers the
// configuration query (0xAF) from what it holds and sends its status as the 0xD9 frame; its status
// reply says whether it prints a second colour (red); it can answer the handshake with the
// firmware-error reply.
// Commands it doesn't know go to the handlers in `handlers` (e.g. a print-job handler), else it
// answers "not supported". On request it announces itself as a Wi-Fi printer does, by UDP from its
// own address to 127.0.0.1 only, at the port the SDK's search listens on. A printer of protocol 0
// answers its serial in the older form part 003's JCAPI reads, five bytes (as the 1025 and 2304
// families do too); a type that is a whole family (low byte 0) it tells as one byte, the form
// JCAPI reads. It also answers the status and counter queries (0xDC 01 / 02), the busy query (0xC3,
// busy while a print job is under way), the sensor sampling (0x50), calibration (0x8E), label
// material (0x2D) and reset (0x28); firmware blocks (0x9B) and
// their end (0x9C), whose frames carry a block number where the length stands, go to a handler such
// as StandInFirmwareUpdate.
package standin;

import com.melbebex.www.jcprintersdk.PrintCommands;
import com.melbebex.www.jcapi.constant.Constant;
import com.melbebex.www.jcprintersdk.data.NiimbotSppPacket;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInPrinter implements Closeable, StandInDevice {

    /** A command the printer itself doesn't know; returns false to pass it on. */
    public interface CommandHandler {
        boolean handle(StandInPrinter printer, int command, byte[] data, OutputStream out) throws IOException;
    }

    /** The UDP port the SDK's Wi-Fi search listens on. */
    private static final int ANNOUNCE_PORT = 9999;

    public final List<CommandHandler> handlers = new CopyOnWriteArrayList<>();
    /** Every frame received, in order: command byte first, then the data. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();

    public volatile int printerType = Integer.getInteger("standin.printer.type", 2049);
    public volatile String name = "StandIn-" + printerType;
    /** Links served so far: the connection count it announces. */
    public final AtomicInteger connections = new AtomicInteger();
    /** 0..2 answer the handshake with that protocol; 3 and 4 answer protocol 2, then report 3 or 4. */
    public volatile int protocol = 3;
    /** The platform version x100 its status reply gives at protocol 4 (3.00 and up). */
    public volatile int protocol4Version = 301;
    public volatile int density = 3, speed = 2, labelType = 1, printMode = 1, language = 1;
    public volatile int autoShutdownTime = 2, battery = 4, areaCode = 1;
    public volatile int coverOpen = 0, paperOut = 0, ribbon = 0;
    public volatile int softwareMajor = 5, softwareMinor = 14, hardwareMajor = 2, hardwareMinor = 1;
    public volatile int headWidth = 384, dpi = 203;
    /** 1 when it prints a second colour, red, too (its status reply tells it). */
    public volatile int colours = 0;
    /** Rows per packet, as its status reply announces it: the print job checks the lines after each. */
    public volatile int packetSize = 200;
    public volatile String serial = "SN20261215";
    public volatile byte[] bluetoothAddress = {0x00, 0x15, (byte) 0x83, 0x3C, 0x12, 0x7F};
    /** The serial as protocol-0 printers and the 1025 (0x04xx) and 2304 (0x09xx) families below protocol 4 report it: five bytes. */
    public volatile byte[] serialCode = {20, 26, 12, 15, 1};
    public volatile int labelMaterial = 1, calibration = 0;
    /** Sensors: battery, reflection and penetration voltages in hundredths of a volt, temperatures in degrees. */
    public volatile int batteryVoltage = 412, reflectionVoltage = 180, penetrationVoltage = 260;
    public volatile int ambientTemperature = 25, mechanismTemperature = 31;
    /** The roll the sensors see, in mm; and the lifetime counters (labels, paper offset and feed in mm). */
    public volatile int labelLength = 30, gapLength = 3;
    public volatile int labelsPrinted = 70000, paperOffset = 2, paperFed = 2310000;
    /** The loopback address (127.0.0.N) it listens and announces on; setting standin.printer.address. */
    public volatile String address = System.getProperty("standin.printer.address", "127.0.0.1");
    /** The Wi-Fi network it was given over a link (0xA1). */
    public volatile String wifiName = "", wifiPassword = "";
    /** The RFID label roll loaded, or null for none. */
    public volatile LabelRoll rfidRoll;
    /** RFID reads asked for (0x1A), and those that found a roll. */
    public final AtomicInteger rfidReads = new AtomicInteger(), rfidReadsFound = new AtomicInteger();
    /** Answer the handshake with the firmware-error reply. */
    public volatile boolean firmwareError;
    /** A print job is under way (its start taken, its end or cancel not yet): the busy query says so. */
    public volatile boolean printing;
    /** Answer every request with this frame instead (e.g. a refusal), when set. */
    public volatile byte[] forcedReply;

    private ServerSocket server;
    private volatile boolean closed;
    /** The printer's ends of the links it serves. */
    private final List<Closeable> links = new CopyOnWriteArrayList<>();

    /** An RFID-tagged label roll; the lengths as its replies carry them (the SDK's getters scale them by 10). */
    public static class LabelRoll {
        /** 8 bytes as lowercase hex. */
        public String uuid = "0000000000000000";
        public String barcode = "", serial = "";
        public int totalLength, usedLength, type, capacity;
    }

    /** The TCP port from the setting standin.printer.port (0 picks a free one). */
    public static int portSetting() {
        return Integer.getInteger("standin.printer.port", 0);
    }

    /** Listens on its address; returns the port. */
    public int listen(int port) throws IOException {
        server = new ServerSocket(port, 4, InetAddress.getByName(address));
        Thread accept = new Thread(() -> {
            while (!closed) {
                try {
                    Socket socket = server.accept();
                    socket.setTcpNoDelay(true);
                    serve(socket.getInputStream(), socket.getOutputStream());
                } catch (IOException e) {
                    return;
                }
            }
        }, "standin-accept");
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    /** Once listening on TCP: sends its announcement `times` times, 0.5 s apart, on its own thread. */
    public void announce(int times) {
        Thread thread = new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(address))) {
                for (int i = 0; i < times && !closed; i++) {
                    byte[] packet = announcement();
                    socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("127.0.0.1"), ANNOUNCE_PORT));
                    Thread.sleep(500);
                }
            } catch (IOException | InterruptedException e) {
                // stopped
            }
        }, "standin-announce");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * ASCII text: the type as 7 hex digits, then per field a 2-digit number, a 2-hex-digit length
     * and the value: the name, the TCP port (hex), the connection count (hex).
     */
    private byte[] announcement() {
        StringBuilder text = new StringBuilder(String.format("%07X", printerType));
        String[] values = {name, String.format("%X", server.getLocalPort()), String.format("%X", connections.get())};
        for (int i = 0; i < values.length; i++) {
            text.append(String.format("%02d%02X", i + 1, values[i].length())).append(values[i]);
        }
        return text.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** Serves one link: reads requests from `in`, writes replies to `out`, on its own thread. */
    @Override
    public void serve(InputStream in, OutputStream out) {
        connections.incrementAndGet();
        links.add(in);
        links.add(out);
        Thread thread = new Thread(() -> {
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            try {
                while (!closed && links.contains(in)) {
                    // polls, so a pipe whose writing thread has ended is not taken for closed
                    int n = in.available() > 0 ? in.read(buf) : 0;
                    if (n < 0) {
                        return;
                    }
                    if (n == 0) {
                        Thread.sleep(2);
                        continue;
                    }
                    pending.write(buf, 0, n);
                    byte[] rest = handleFrames(pending.toByteArray(), out);
                    pending.reset();
                    pending.write(rest, 0, rest.length);
                }
            } catch (IOException | InterruptedException e) {
                // link closed
            }
        }, "standin-link");
        thread.setDaemon(true);
        thread.start();
    }

    /** Handles each whole frame in `bytes`; returns what is left of an incomplete one. */
    byte[] handleFrames(byte[] bytes, OutputStream out) throws IOException {
        int i = 0;
        while (i + 4 <= bytes.length) {
            if (bytes[i] != 0x55 || bytes[i + 1] != 0x55) {
                i++;
                continue;
            }
            int from = i + 4;  // the data
            int len = bytes[i + 3] & 0xFF;
            if (bytes[i + 2] == (byte) 0x9B || bytes[i + 2] == (byte) 0x9C) {  // block number, size, block
                if (i + 6 > bytes.length) {
                    break;
                }
                from = i + 3;
                len = bytes[i + 2] == (byte) 0x9C ? 4 : (bytes[i + 5] & 0xFF) + 3;
            }
            if (from + len + 3 > bytes.length) {
                break;
            }
            byte check = 0;
            for (int k = i + 2; k < from + len; k++) {
                check ^= bytes[k];
            }
            if (check != bytes[from + len] || bytes[from + len + 1] != (byte) 0xAA || bytes[from + len + 2] != (byte) 0xAA) {
                i++;  // a damaged frame is dropped; the SDK sends it again
                continue;
            }
            byte[] data = new byte[len];
            System.arraycopy(bytes, from, data, 0, len);
            byte[] record = new byte[len + 1];
            record[0] = bytes[i + 2];
            System.arraycopy(data, 0, record, 1, len);
            received.add(record);
            respond(bytes[i + 2] & 0xFF, data, out);
            i = from + len + 3;
        }
        byte[] rest = new byte[bytes.length - i];
        System.arraycopy(bytes, i, rest, 0, rest.length);
        return rest;
    }

    /** A frame 55 55 cmd len data xor AA AA, as the SDK's own packet builds it. */
    public static byte[] frame(int command, byte... data) {
        return new NiimbotSppPacket((byte) command, data).toBytes();
    }

    private static int value(byte[] data) {
        return data.length > 0 ? data[0] & 0xFF : 0;
    }

    private void respond(int command, byte[] data, OutputStream out) throws IOException {
        byte[] reply = forcedReply != null ? forcedReply : reply(command, data);
        if (reply == null) {
            for (CommandHandler handler : handlers) {
                if (handler.handle(this, command, data, out)) {
                    return;
                }
            }
            reply = PrintCommands.cmdTypeZero;
        }
        if (reply.length > 0) {
            synchronized (out) {
                out.write(reply);
                out.flush();
            }
        }
    }

    /** The reply to a request this printer knows, or null. */
    byte[] reply(int command, byte[] data) {
        if (firmwareError && command == (PrintCommands.cmdStatusQuery[3] & 0xFF)) {
            return PrintCommands.CONNECT_RESPONSE_FIRM_ERROR;
        }
        if (command == (PrintCommands.cmdStatusQuery[3] & 0xFF)) {  // connect
            return protocol >= 2 ? PrintCommands.CONNECT_RESPONSE_V2
                    : protocol == 1 ? PrintCommands.CONNECT_RESPONSE_V1 : PrintCommands.CONNECT_RESPONSE_V0;
        } else if (command == 0x40) {  // information query n, answered under command 0x40 + n
            return info(value(data));
        } else if (command == (PrintCommands.cmdCalibrate[2] & 0xFF)) {  // status and capability
            byte[] d = new byte[15];
            int version = protocol >= 4 ? protocol4Version : protocol == 3 ? 210 : 200;  // the SDK reads 204..299 as 3, 300 up as 4
            d[2] = (byte) (400 >> 8);   // single-colour cache (+6..7 from the frame start)
            d[3] = (byte) (400 & 0xFF);
            d[4] = (byte) (packetSize >> 8);  // packet size (+8..9)
            d[5] = (byte) packetSize;
            d[7] = (byte) 200;          // send-chunk length (+10..11)
            d[8] = 1;                   // chunk interval (+12)
            d[10] = (byte) colours;     // colour support (+14)
            d[11] = (byte) (version / 100);  // protocol version x100 (+15..16)
            d[12] = (byte) (version % 100);
            d[13] = (byte) (400 >> 8);  // two-colour cache (+17..18)
            d[14] = (byte) (400 & 0xFF);
            return frame(0xB5, d);
        } else if (command == (PrintCommands.cmdTypeFifteen[2] & 0xFF)) {  // combined information
            return frame(PrintCommands.cmdTypeSixteen[2], (byte) hardwareMajor, (byte) hardwareMinor,
                    (byte) softwareMajor, (byte) softwareMinor, (byte) (headWidth >> 8), (byte) headWidth,
                    (byte) dpi, (byte) 0, (byte) (rfidRoll != null ? 1 : 0), (byte) 0);  // +8: reads RFID
        } else if (command == (PrintCommands.STATUS_HEARTBEAT[2] & 0xFF)) {  // heartbeat; 02: the counters
            return value(data) == 2 ? counters() : heartbeat();
        } else if (command == (Constant.REQUEST_PHOTOELECTRIC_DATA[2] & 0xFF)) {  // sensor sampling
            return photoelectricData();
        } else if (command == (PrintCommands.cmdSettingTwentyNine[2] & 0xFF)) {  // busy query: 01 free, 00 busy
            return printing ? PrintCommands.cmdSettingThirtyTwo : PrintCommands.cmdSettingThirtyOne;
        }
        switch (command) {  // settings: request cmd -> reply cmd + 0x10 with 01 (done)
            case 0x21: density = value(data); return PrintCommands.cmdDensityOne;
            case 0x22: speed = value(data); return PrintCommands.cmdSpeedThree;
            case 0x23: labelType = value(data); return PrintCommands.cmdSpeedFive;
            case 0x26: language = value(data); return PrintCommands.cmdRotateThree;
            case 0x27: autoShutdownTime = value(data); return PrintCommands.cmdRotateOne;
            case 0x2C: printMode = value(data); return PrintCommands.cmdTypeSixty;
            case 0x2D: labelMaterial = value(data); return PrintCommands.cmdTypeSixtyTwo;
            case 0x8E: calibration = value(data); return PrintCommands.cmdSettingThirtyThree;
            case 0x28: factorySettings(); return PrintCommands.cmdAlignTwo;
            case 0x1A: return rfidInfo();
            case 0x54: return frame(0x64, (byte) (rfidReads.get() >> 8), (byte) rfidReads.get(),
                    (byte) (rfidReadsFound.get() >> 8), (byte) rfidReadsFound.get());
            case 0xA1: return setWifi(data);
            case 0xA4: return frame(0xB4, wifiName.getBytes(StandardCharsets.UTF_8));
            case 0xAF: return configuration();
            default: return null;
        }
    }

    private byte[] info(int n) {
        int command = 0x40 + n;
        switch (n) {
            case 1: return frame(command, (byte) density);
            case 2: return frame(command, (byte) speed);
            case 3: return frame(command, (byte) labelType);
            case 6: return frame(command, (byte) language);
            case 7: return frame(command, (byte) autoShutdownTime);
            case 8: return (printerType & 0xFF) == 0 ? frame(command, (byte) (printerType >> 8)) : frame(command, (byte) (printerType >> 8), (byte) printerType);
            case 9: return frame(command, (byte) softwareMajor, (byte) softwareMinor);
            case 10: return frame(command, (byte) battery);
            case 11: return frame(command, protocol == 0 || protocol < 4 && (printerType >> 8 == 4 || printerType >> 8 == 9)
                    ? serialCode : serial.getBytes(StandardCharsets.US_ASCII));
            case 12: return frame(command, (byte) hardwareMajor, (byte) hardwareMinor);
            case 13: return frame(command, bluetoothAddress);
            case 14: return frame(command, (byte) printMode);
            case 15: return frame(command, (byte) areaCode);
            default: return null;
        }
    }

    /** The status frame (0xDD) laid out for this printer type as the SDK's heartbeat reads it. */
    private byte[] heartbeat() {
        if (protocol >= 4) {
            return heartbeatV4();
        }
        int t = printerType;
        byte[] d;
        if (t == 2049 || t == 2050 || t == 2051 || t == 2052) {
            d = new byte[19];
            d[15] = (byte) coverOpen;
            d[16] = (byte) battery;
            d[17] = (byte) paperOut;
            d[18] = (byte) ribbon;
        } else if (t == 1025) {
            d = new byte[20];
            d[18] = (byte) paperOut;
            d[19] = (byte) ribbon;
        } else if (t >> 8 == 3 || t == 2816 || t == 4096) {
            d = new byte[13];
            d[9] = (byte) coverOpen;
            d[10] = (byte) battery;
            d[11] = (byte) paperOut;
        } else {
            d = new byte[]{(byte) (batteryVoltage >> 8), (byte) batteryVoltage, (byte) (reflectionVoltage >> 8),
                    (byte) reflectionVoltage, (byte) (penetrationVoltage >> 8), (byte) penetrationVoltage,
                    (byte) (ambientTemperature + 50), (byte) (mechanismTemperature + 50), (byte) coverOpen, (byte) battery};
        }
        return frame(PrintCommands.HEART_BEAT_HEAD[2], d);
    }

    /** The lifetime counters, each four bytes: labels printed, paper offset, paper fed. */
    private byte[] counters() {
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        for (int value : new int[]{labelsPrinted, paperOffset, paperFed}) {
            d.writeBytes(ByteUtil.int2ByteArray(value));
        }
        return frame(PrintCommands.HEART_BEAT_HEAD[2], d.toByteArray());
    }

    /**
     * Feeds one label and its gap past the sensors, one sample (0x60) a millimetre: both reflection
     * sensors read the reflection voltage, the penetration sensors read it halved over the label
     * and whole over the gap; then the end of the samples (0x61).
     */
    private byte[] photoelectricData() {
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        for (int mm = 0; mm < labelLength + gapLength; mm++) {
            int penetration = mm < labelLength ? penetrationVoltage / 2 : penetrationVoltage;
            byte[] sample = new byte[8];
            for (int k = 0; k < 4; k++) {
                int reading = k < 2 ? reflectionVoltage : penetration;
                sample[2 * k] = (byte) (reading >> 8);
                sample[2 * k + 1] = (byte) reading;
            }
            samples.write(frame(0x60, sample), 0, 15);
        }
        samples.write(Constant.REQUEST_PHOTOELECTRIC_DATA_END, 0, 8);
        return samples.toByteArray();
    }

    /** Reset (0x28): the settings it left the factory with. */
    private void factorySettings() {
        density = 3;
        speed = 2;
        labelType = 1;
        printMode = 1;
        language = 1;
        autoShutdownTime = 2;
        labelMaterial = 1;
        calibration = 0;
    }

    /**
     * The roll's tag (55 55 1B): UUID, barcode and serial (each after its length), total and used
     * length, type, capacity; with no roll, 1B 01 00 (nothing read).
     */
    private byte[] rfidInfo() {
        rfidReads.incrementAndGet();
        LabelRoll roll = rfidRoll;
        if (roll == null) {
            return frame(0x1B, (byte) 0);
        }
        rfidReadsFound.incrementAndGet();
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        d.writeBytes(ByteUtil.convertRFIDStringToBytes(roll.uuid));
        for (String text : new String[]{roll.barcode, roll.serial}) {
            byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
            d.write(bytes.length);
            d.write(bytes, 0, bytes.length);
        }
        for (int value : new int[]{roll.totalLength, roll.usedLength}) {
            d.write(value >> 8);
            d.write(value);
        }
        d.write(roll.type);
        d.write(roll.capacity >> 8);
        d.write(roll.capacity);
        return frame(0x1B, d.toByteArray());
    }

    /** 55 55 A1 len nameLen name [passwordLen password]: keeps the network, answers B1 01 01. */
    private byte[] setWifi(byte[] data) {
        int nameLength = value(data);
        if (nameLength == 0 || 1 + nameLength > data.length) {
            return frame(0xB1, (byte) 0);
        }
        wifiName = new String(data, 1, nameLength, StandardCharsets.UTF_8);
        int at = 1 + nameLength;
        wifiPassword = at >= data.length ? ""
                : new String(data, at + 1, Math.min(data[at] & 0xFF, data.length - at - 1), StandardCharsets.UTF_8);
        return frame(0xB1, (byte) 1);
    }

    /**
     * Its configuration (55 55 BF) as tag, length, value: 4 dpi, 5 RFID (bit 0: a roll is read),
     * 7 density and 8 speed range (max, min), 10 head width, 15 functions (bit 0: RFID, bit 2:
     * Wi-Fi set-up); 1 the languages and 9 the label types it takes (bit n-1 for n: languages 1
     * and 2, label types 1 to 3), 2 the print mode it is in (bit mode-1), 17 its auto-off range
     * (max, min: 4, 1).
     */
    private byte[] configuration() {
        int rfid = rfidRoll != null ? 1 : 0;
        return frame(0xBF, (byte) 4, (byte) 2, (byte) (dpi >> 8), (byte) dpi, (byte) 5, (byte) 1, (byte) rfid,
                (byte) 7, (byte) 2, (byte) 5, (byte) 1, (byte) 8, (byte) 2, (byte) 5, (byte) 1,
                (byte) 10, (byte) 2, (byte) (headWidth >> 8), (byte) headWidth, (byte) 15, (byte) 1, (byte) (rfid | 4),
                (byte) 1, (byte) 1, (byte) 0x03, (byte) 2, (byte) 1, (byte) (1 << (printMode - 1)),
                (byte) 9, (byte) 4, (byte) 0, (byte) 0, (byte) 0, (byte) 0x07, (byte) 17, (byte) 2, (byte) 4, (byte) 1);
    }

    /** The protocol-4 status frame (55 55 D9): +6 battery, +8 cover, +9 paper, +10 roll read, +12 ribbon. */
    private byte[] heartbeatV4() {
        return frame(0xD9, (byte) 0, (byte) 0, (byte) battery, (byte) 0, (byte) coverOpen, (byte) paperOut,
                (byte) (rfidRoll != null ? 1 : 0), (byte) 0, (byte) ribbon);
    }

    /** Drops every link it serves, as a printer switched off does: closes its ends of them. */
    public void dropLinks() throws IOException {
        for (Closeable link : links) {
            links.remove(link);
            link.close();
        }
    }

    @Override
    public void close() throws IOException {
        closed = true;
        BLUETOOTH.values().removeIf(p -> p == this);
        if (server != null) {
            server.close();
        }
    }
}
