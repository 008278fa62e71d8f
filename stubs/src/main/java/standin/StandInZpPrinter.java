// Stand-in for a printer of the zp raster family (B3_… names; a device that can't be had here, not
// rebuilt), as talsaLin.zpBluetoothPrinter speaks to it over Bluetooth SPP: each page comes as one
// gzip frame (header bytes 4-7 the frame's length, the last 4 bytes a CRC32 of bytes 8 to n-4)
// holding raster rows "1F 10 wl wh" and wl+256*wh bytes of dots (1 = black, high bit first); it
// takes "12 23 n" as the blackness and "1D 0C" (feed to the next label) or "0C" (feed to the black
// mark) as the paper command of the page before. A frame whose CRC doesn't match is dropped.
// A text label ("! 0 200 200 h 1" up to "PRINT", one command a line, GBK) it keeps as the texts
// that its "T font 0 x y text" lines place.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class StandInZpPrinter implements StandInDevice {
    public static final int FEED_NONE = 0;
    public static final int FEED_TO_LABEL = 1;
    public static final int FEED_TO_MARK = 2;

    /** One page as received: rows of dots, true where the head prints black, and its feed. */
    public static class Page {
        public boolean[][] dots;
        public volatile int feed = FEED_NONE;
    }

    /** One text of a text label: where it stands, in dots, and what it says. */
    public static class Text {
        public int x;
        public int y;
        public String text;
    }

    /** Text labels received, in order, each the texts it holds. */
    public final List<List<Text>> labels = new CopyOnWriteArrayList<>();

    /** Pages received, in order. */
    public final List<Page> pages = new CopyOnWriteArrayList<>();
    public volatile int blackness = 3;

    @Override
    public void serve(InputStream fromSdk, OutputStream toSdk) {
        Thread thread = new Thread(() -> {
            DataInputStream in = new DataInputStream(fromSdk);
            try {
                while (true) {
                    int b = in.readUnsignedByte();
                    if (b == 0x1F && in.readUnsignedByte() == 0x8B) {
                        page(in);
                    } else if (b == 0x12 && in.readUnsignedByte() == 0x23) {
                        blackness = in.readUnsignedByte();
                    } else if (b == 0x1D && in.readUnsignedByte() == 0x0C) {
                        feed(FEED_TO_LABEL);
                    } else if (b == 0x0C) {
                        feed(FEED_TO_MARK);
                    } else if (b == '!') {
                        label(in);
                    }
                }
            } catch (IOException | DataFormatException e) {
                // the link was closed, or a frame it can't read ends it
            }
        }, "StandInZpPrinter");
        thread.setDaemon(true);
        thread.start();
    }

    private void feed(int kind) {
        if (!pages.isEmpty()) {
            pages.get(pages.size() - 1).feed = kind;
        }
    }

    /** The rest of a text label whose "!" was read. */
    private void label(DataInputStream in) throws IOException {
        List<Text> texts = new ArrayList<>();
        for (String line = ""; !line.equals("PRINT"); ) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int c = in.readUnsignedByte(); c != '\n'; c = in.readUnsignedByte()) {
                bytes.write(c);
            }
            line = new String(bytes.toByteArray(), Charset.forName("GBK")).trim();
            String[] field = line.split(" ", 6);
            if (field[0].equals("T") && field.length == 6) {
                Text text = new Text();
                text.x = Integer.parseInt(field[3]);
                text.y = Integer.parseInt(field[4]);
                text.text = field[5];
                texts.add(text);
            }
        }
        labels.add(texts);
    }

    /** The rest of a gzip frame whose first two bytes were read. */
    private void page(DataInputStream in) throws IOException, DataFormatException {
        byte[] head = new byte[8];
        in.readFully(head);
        int length = (head[2] & 0xFF) | (head[3] & 0xFF) << 8 | (head[4] & 0xFF) << 16 | (head[5] & 0xFF) << 24;
        byte[] frame = new byte[length];
        frame[0] = 0x1F;
        frame[1] = (byte) 0x8B;
        System.arraycopy(head, 0, frame, 2, 8);
        in.readFully(frame, 10, length - 10);
        CRC32 crc = new CRC32();
        crc.update(frame, 8, length - 12);
        long sent = (frame[length - 4] & 0xFFL) | (frame[length - 3] & 0xFFL) << 8
                | (frame[length - 2] & 0xFFL) << 16 | (frame[length - 1] & 0xFFL) << 24;
        if (crc.getValue() != sent) {
            return;
        }
        Inflater inflater = new Inflater(true);
        inflater.setInput(frame, 10, length - 18);
        ByteArrayOutputStream raster = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while (!inflater.finished()) {
            int n = inflater.inflate(chunk);
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                throw new EOFException("frame cut short");
            }
            raster.write(chunk, 0, n);
        }
        byte[] rows = raster.toByteArray();
        List<boolean[]> lines = new ArrayList<>();
        for (int at = 0; at + 4 <= rows.length && rows[at] == 0x1F && rows[at + 1] == 0x10; ) {
            int bytes = (rows[at + 2] & 0xFF) | (rows[at + 3] & 0xFF) << 8;
            boolean[] line = new boolean[bytes * 8];
            for (int x = 0; x < line.length; x++) {
                line[x] = (rows[at + 4 + x / 8] & (0x80 >> (x % 8))) != 0;
            }
            lines.add(line);
            at += 4 + bytes;
        }
        Page page = new Page();
        page.dots = lines.toArray(new boolean[0][]);
        pages.add(page);
    }
}
