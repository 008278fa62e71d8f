// Stand-in for a label printer of the packet protocol (55 55 cmd len data xor AA AA), a device that
// can't be had here. It answers the connect handshake, the heartbeat, the information queries and
// the settings as the SDK's own code reads them, from the state below (a setting it was sent is what
// it reports back), using the SDK's command table PrintCommands. It listens on TCP at 127.0.0.1 and
// can serve any pair of streams, such as Robolectric's Bluetooth socket streams for a device address.
// Commands it doesn't know go to the handlers in `handlers` (e.g. a print-job handler), else it
// answers "not supported". On request it announces itself as a Wi-Fi printer does, by UDP to
// 127.0.0.1 only, at the port the SDK's search listens on.
package standin;

import com.melbebex.www.jcprintersdk.PrintCommands;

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
    /**
     * The protocol version x100 the status reply reports; the SDK reads 204..299 as 3, 301 and up as 4,
     * anything else as none (the handshake's protocol stands). -1: the one that `protocol` names.
     */
    public volatile int statusVersion = -1;
    public volatile int density = 3, speed = 2, labelType = 1, printMode = 1, language = 1;
    public volatile int autoShutdownTime = 2, battery = 4, areaCode = 1;
    public volatile int coverOpen = 0, paperOut = 0, ribbon = 0;
    public volatile int softwareMajor = 5, softwareMinor = 14, hardwareMajor = 2, hardwareMinor = 1;
    public volatile int headWidth = 384, dpi = 203;
    public volatile String serial = "SN20261215";
    public volatile byte[] bluetoothAddress = {0x00, 0x15, (byte) 0x83, 0x3C, 0x12, 0x7F};
    /** Answer every request with this frame instead (e.g. a refusal), when set. */
    public volatile byte[] forcedReply;

    private ServerSocket server;
    private volatile boolean closed;
    /** The printer's ends of the links it serves. */
    private final List<Closeable> links = new CopyOnWriteArrayList<>();

    /** The TCP port from the setting standin.printer.port (0 picks a free one). */
    public static int portSetting() {
        return Integer.getInteger("standin.printer.port", 0);
    }

    /** Listens on 127.0.0.1; returns the port. */
    public int listen(int port) throws IOException {
        server = new ServerSocket(port, 4, InetAddress.getByName("127.0.0.1"));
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
            try (DatagramSocket socket = new DatagramSocket()) {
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
            int len = bytes[i + 3] & 0xFF;
            if (i + len + 7 > bytes.length) {
                break;
            }
            byte check = 0;
            for (int k = i + 2; k < i + 4 + len; k++) {
                check ^= bytes[k];
            }
            if (check != bytes[i + 4 + len] || bytes[i + 5 + len] != (byte) 0xAA || bytes[i + 6 + len] != (byte) 0xAA) {
                i++;  // a damaged frame is dropped; the SDK sends it again
                continue;
            }
            byte[] data = new byte[len];
            System.arraycopy(bytes, i + 4, data, 0, len);
            byte[] record = new byte[len + 1];
            record[0] = bytes[i + 2];
            System.arraycopy(data, 0, record, 1, len);
            received.add(record);
            respond(bytes[i + 2] & 0xFF, data, out);
            i += len + 7;
        }
        byte[] rest = new byte[bytes.length - i];
        System.arraycopy(bytes, i, rest, 0, rest.length);
        return rest;
    }

    /** A frame 55 55 cmd len data xor AA AA. */
    public static byte[] frame(int command, byte... data) {
        byte[] f = new byte[data.length + 7];
        f[0] = 0x55;
        f[1] = 0x55;
        f[2] = (byte) command;
        f[3] = (byte) data.length;
        System.arraycopy(data, 0, f, 4, data.length);
        byte check = 0;
        for (int k = 2; k < data.length + 4; k++) {
            check ^= f[k];
        }
        f[data.length + 4] = check;
        f[data.length + 5] = (byte) 0xAA;
        f[data.length + 6] = (byte) 0xAA;
        return f;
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
        if (command == (PrintCommands.cmdStatusQuery[3] & 0xFF)) {  // connect
            return protocol >= 2 ? PrintCommands.CONNECT_RESPONSE_V2
                    : protocol == 1 ? PrintCommands.CONNECT_RESPONSE_V1 : PrintCommands.CONNECT_RESPONSE_V0;
        } else if (command == 0x40) {  // information query n, answered under command 0x40 + n
            return info(value(data));
        } else if (command == (PrintCommands.cmdCalibrate[2] & 0xFF)) {  // status and capability
            byte[] d = new byte[15];
            int version = statusVersion >= 0 ? statusVersion : protocol >= 4 ? 301 : protocol == 3 ? 210 : 200;
            d[2] = (byte) (400 >> 8);   // single-colour cache (+6..7 from the frame start)
            d[3] = (byte) (400 & 0xFF);
            d[5] = (byte) 200;          // packet size (+8..9)
            d[7] = (byte) 200;          // send-chunk length (+10..11)
            d[8] = 1;                   // chunk interval (+12)
            d[10] = 0;                  // colour support (+14)
            d[11] = (byte) (version / 100);  // protocol version x100 (+15..16)
            d[12] = (byte) (version % 100);
            return frame(0xB5, d);
        } else if (command == (PrintCommands.cmdTypeFifteen[2] & 0xFF)) {  // combined information
            return frame(PrintCommands.cmdTypeSixteen[2], (byte) hardwareMajor, (byte) hardwareMinor,
                    (byte) softwareMajor, (byte) softwareMinor, (byte) (headWidth >> 8), (byte) headWidth,
                    (byte) dpi, (byte) 0, (byte) 0, (byte) 0);
        } else if (command == (PrintCommands.STATUS_HEARTBEAT[2] & 0xFF)) {  // heartbeat
            return heartbeat();
        } else if (command == (PrintCommands.cmdSettingTwentyNine[2] & 0xFF)) {  // busy query
            return PrintCommands.cmdSettingThirtyOne;
        }
        switch (command) {  // settings: request cmd -> reply cmd + 0x10 with 01 (done)
            case 0x21: density = value(data); return PrintCommands.cmdDensityOne;
            case 0x22: speed = value(data); return PrintCommands.cmdSpeedThree;
            case 0x23: labelType = value(data); return PrintCommands.cmdSpeedFive;
            case 0x26: language = value(data); return PrintCommands.cmdRotateThree;
            case 0x27: autoShutdownTime = value(data); return PrintCommands.cmdRotateOne;
            case 0x2C: printMode = value(data); return PrintCommands.cmdTypeSixty;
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
            case 8: return frame(command, (byte) (printerType >> 8), (byte) printerType);
            case 9: return frame(command, (byte) softwareMajor, (byte) softwareMinor);
            case 10: return frame(command, (byte) battery);
            case 11: return frame(command, serial.getBytes(StandardCharsets.US_ASCII));
            case 12: return frame(command, (byte) hardwareMajor, (byte) hardwareMinor);
            case 13: return frame(command, bluetoothAddress);
            case 14: return frame(command, (byte) printMode);
            case 15: return frame(command, (byte) areaCode);
            default: return null;
        }
    }

    /** The status frame (0xDD) laid out for this printer type as the SDK's heartbeat reads it. */
    private byte[] heartbeat() {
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
            d = new byte[10];
            d[8] = (byte) coverOpen;
            d[9] = (byte) battery;
        }
        return frame(PrintCommands.HEART_BEAT_HEAD[2], d);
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
