// Stand-in for a printer of the command-language family (T2-…, T2S-…, BTP-… names; a device that
// can't be had here, not rebuilt), as BluetoothPrintConnector, PrinterCommander and
// BplzPrinterCommands speak to it over Bluetooth SPP: ^/~ commands in text. It answers the
// print-method query (~~WN00@eep,r,0D,…~) with the method it holds, keeps the settings it is sent
// (~SD density, ^MN paper, ^MT method, ~wn25@printpcs page reports), decodes each
// downloaded graphic (~DG, compressed hex) back into dots, places it where ^FO…^XG puts it on a
// label of ^PW × ^LL dots, and at the ^XZ that closes a label with fields prints it ^PQ times and,
// when page reports were asked for, answers with one: 0x02, "pages flag s0 s1" (17 characters),
// 0x03, CR LF. A status byte it holds set (s0, s1) stops the label and is reported with flag 1.
// The host status query (~HS) is answered with its three status strings, 82 bytes, whose paper
// out, head up and ribbon out flags it takes from the status bytes it holds.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInCommandPrinter implements StandInDevice {

    /** One printed label: its dots (true where the head prints black) and its copies. */
    public static class Label {
        public int width;
        public int height;
        public int copies = 1;
        public boolean[][] dots;
    }

    /** Labels printed, in order. */
    public final List<Label> labels = new CopyOnWriteArrayList<>();
    /** Print method (0 direct thermal, 1 thermal transfer): eeprom address 0x0D, set by ^MT. */
    public volatile int printMethod;
    public volatile int density = 10;
    /** Paper sensing, as ^MN names it: W gap (web), M black mark, N continuous. */
    public volatile char paperMode = 'W';
    /** Whether each finished label is answered with a page report (~wn25@printpcs). */
    public volatile boolean reportsPages;
    /** Status bytes: when either is set, labels are not printed and reports carry flag 1. */
    public volatile int status0;
    public volatile int status1;

    private final Map<String, boolean[][]> graphics = new HashMap<>();
    private Label format;
    private int fieldX;
    private int fieldY;

    @Override
    public void serve(InputStream fromSdk, OutputStream toSdk) {
        Thread thread = new Thread(() -> {
            PushbackInputStream in = new PushbackInputStream(fromSdk);
            try {
                int b;
                while ((b = in.read()) >= 0) {
                    try {
                        if (b == '^' || b == '~') {
                            command(b, in, toSdk);
                        }
                    } catch (RuntimeException e) {
                        // a command it can't read is skipped
                    }
                }
            } catch (IOException e) {
                // the link was closed
            }
        }, "StandInCommandPrinter");
        thread.setDaemon(true);
        thread.start();
    }

    private void command(int prefix, PushbackInputStream in, OutputStream out) throws IOException {
        int first = in.read();
        if (prefix == '~' && first == '~') {
            answerQuery(readUntil(in, "~", true), out);
            return;
        }
        String name = ("" + (char) first + (char) in.read()).toUpperCase();
        if (prefix == '~' && name.equals("DG")) {
            String graphic = readUntil(in, ",", true).trim();
            int total = Integer.parseInt(readUntil(in, ",", true).trim());
            int perRow = Integer.parseInt(readUntil(in, ",", true).trim());
            graphics.put(graphic, decodeGraphic(in, total / perRow, perRow));
            return;
        }
        String[] p = readUntil(in, "^~\r\n", false).split(",", -1);
        switch ((char) prefix + name) {
            case "~HS":
                hostStatus(out);
                break;
            case "~SD":
                density = Integer.parseInt(p[0].trim());
                break;
            case "~WN":
                // 25@printpcs,s,a: set the printed-pieces report to automatic
                if (p[0].equalsIgnoreCase("25@printpcs") && p.length > 2 && p[1].equals("s")) {
                    reportsPages = p[2].trim().equals("a");
                }
                break;
            case "~JA":
                format = null;
                break;
            case "^XA":
                format = new Label();
                break;
            case "^MN":
                paperMode = p[0].charAt(0);
                break;
            case "^MT":
                printMethod = p[0].charAt(0) == 'T' ? 1 : 0;
                break;
            case "^PW":
                format.width = Integer.parseInt(p[0].trim());
                break;
            case "^LL":
                format.height = Integer.parseInt(p[0].trim());
                break;
            case "^FO":
                fieldX = Integer.parseInt(p[0].trim());
                fieldY = Integer.parseInt(p[1].trim());
                break;
            case "^XG":
                place(graphics.get(p[0].trim()));
                break;
            case "^PQ":
                format.copies = Integer.parseInt(p[0].trim());
                break;
            case "^XZ":
                finish(out);
                break;
            default:
                // ^JS, ^FS and the rest change nothing it keeps
        }
    }

    /** Reads up to one of the stop characters; consumes it when asked, else leaves it. */
    private static String readUntil(PushbackInputStream in, String stops, boolean consume) throws IOException {
        StringBuilder text = new StringBuilder();
        int b;
        while ((b = in.read()) >= 0 && stops.indexOf(b) < 0) {
            text.append((char) b);
        }
        if (b >= 0 && !consume) {
            in.unread(b);
        }
        return text.toString();
    }

    /** "WN00@eep,r,0D,0,1": reads eeprom address 0x0D, the print method; answered "@eep,r,0D,hhhh". */
    private void answerQuery(String query, OutputStream out) throws IOException {
        String[] p = query.substring(query.indexOf('@') + 1).split(",");
        if (p[0].equals("eep") && p[1].equals("r") && Integer.parseInt(p[2], 16) == 0x0D) {
            reply(out, String.format("@eep,r,%s,%04X\r\n", p[2], printMethod));
        }
    }

    /**
     * ~HS: three strings, each 0x02 … 0x03 CR LF. The first holds paper out (s0 0x08) as its
     * second field, the second holds head up (s0 0x04) and ribbon out (s1 0x01) as its third and
     * fourth, and the print method as its fifth; the rest report an idle printer.
     */
    private void hostStatus(OutputStream out) throws IOException {
        reply(out, String.format("\u0002030,%d,0,0000,000,0,0,0,000,0,0,0\u0003\r\n"
                        + "\u0002001,0,%d,%d,%d,2,6,0,00000000,1,000\u0003\r\n\u00021234,0\u0003\r\n",
                (status0 & 0x08) != 0 ? 1 : 0, (status0 & 0x04) != 0 ? 1 : 0, (status1 & 0x01) != 0 ? 1 : 0,
                printMethod));
    }

    /**
     * The ~DG data: per row, hex nibbles (1 = black), each run led by its count ('G'..'Y' 1..19,
     * 'g'..'y' 20..380, 'z' 400), ',' ending the row with white, '!' with black, ':' repeating
     * the row before; CR LF between rows.
     */
    public static boolean[][] decodeGraphic(InputStream in, int rows, int bytesPerRow) throws IOException {
        boolean[][] dots = new boolean[rows][bytesPerRow * 8];
        int nibbles = bytesPerRow * 2;
        int row = 0;
        int at = 0;
        int count = 0;
        while (row < rows) {
            int c = in.read();
            if (c < 0) {
                throw new IOException("graphic cut short");
            }
            if (c == ':' && at == 0 && row > 0) {
                dots[row] = dots[row - 1].clone();
                at = nibbles;
            } else if (c == ',' || c == '!') {
                for (; at < nibbles; at++) {
                    setNibble(dots[row], at, c == '!' ? 15 : 0);
                }
            } else if (c >= 'G' && c <= 'Y') {
                count += c - 'F';
            } else if (c >= 'g' && c <= 'z') {
                count += (c - 'f') * 20;
            } else if (Character.digit(c, 16) >= 0) {
                for (int n = Math.max(count, 1); n > 0 && at < nibbles; n--) {
                    setNibble(dots[row], at++, Character.digit(c, 16));
                }
                count = 0;
            }
            if (at == nibbles) {
                row++;
                at = 0;
            }
        }
        return dots;
    }

    private static void setNibble(boolean[] line, int nibble, int value) {
        for (int bit = 0; bit < 4; bit++) {
            line[nibble * 4 + bit] = (value & (8 >> bit)) != 0;
        }
    }

    private void place(boolean[][] graphic) {
        if (format == null || graphic == null) {
            return;
        }
        if (format.dots == null) {
            format.dots = new boolean[format.height][format.width];
        }
        for (int y = 0; y < graphic.length && fieldY + y < format.height; y++) {
            for (int x = 0; x < graphic[y].length && fieldX + x < format.width; x++) {
                format.dots[fieldY + y][fieldX + x] |= graphic[y][x];
            }
        }
    }

    /** ^XZ: a label with fields is printed, unless a status byte stops it; then the report. */
    private void finish(OutputStream out) throws IOException {
        Label label = format;
        format = null;
        if (label == null || label.dots == null) {
            return;
        }
        boolean stopped = status0 != 0 || status1 != 0;
        if (!stopped) {
            labels.add(label);
        }
        if (reportsPages) {
            int printed = 0;
            for (Label each : labels) {
                printed += each.copies;
            }
            reply(out, String.format("\u0002%09d %d %02X %02X\u0003\r\n", printed, stopped ? 1 : 0, status0, status1));
        }
    }

    private static void reply(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
