// Stand-in for the print-job side of the packet-protocol label printer (a device that can't be had
// here), plugged into StandInPrinter as a command handler. It takes a job as the SDK's print tasks
// send it: start job (01), page start (03), page size (13), copies (15), the raster row packets
// (83 listed dots, 84 blank rows, 85 bitmap rows; 8A the same in one of two colours, or both, from a
// printer that prints a second colour) with a line check (D3) after each packet of rows
// and after the last row of a page, which it repeats when asked again (86), page end (E3), end job
// (F3), progress polls (A3), cancel (DA), the page number (05), the top margin (1E) and the print
// clear (20). It keeps each page, its size and its rows decoded back into dots, and answers a
// progress poll with the copies of the pages it has really received. A host that doesn't poll in
// a job is told each copy as it is printed instead: the printer pushes its count (E0) printTime ms
// apart after the page end. errorAtCopy makes it report a printer error (its error frame DB, then
// the progress with the error code) once that many copies are printed.
package standin;

import com.melbebex.www.jcprintersdk.PrintCommands;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInPrintJob implements StandInPrinter.CommandHandler {

    /** One page as received: rows of dots, true where the head prints black (dots) or red (red). */
    public static class Page {
        public int rows;
        public int width;
        public int copies = 1;
        public boolean[][] dots;
        public boolean[][] red;
        int rowsReceived;
        int packetsChecked;
    }

    /** Pages whose page end was received, in order. */
    public final List<Page> pages = new CopyOnWriteArrayList<>();
    public volatile boolean ended;
    public volatile boolean cancelled;
    /** Copies printed in the current job, as the progress reply reports them. */
    public volatile int printed;
    /** Free buffer reported in the progress reply. */
    public volatile int freeSpace = 1000;
    /** When >= 0, the progress reply carries errorCode once this many copies are printed. */
    public volatile int errorAtCopy = -1;
    public volatile int errorCode = 3;
    /** Milliseconds the printer takes per copy before it pushes the copy's count. */
    public volatile int printTime = 200;
    /** Whether the host has polled the progress (A3) since the job started. */
    private volatile boolean polled;

    private Page current;

    /** Adds a print-job handler to the printer and returns it. */
    public static StandInPrintJob attach(StandInPrinter printer) {
        StandInPrintJob job = new StandInPrintJob();
        printer.handlers.add(job);
        return job;
    }

    @Override
    public boolean handle(StandInPrinter printer, int command, byte[] data, OutputStream out) throws IOException {
        byte[] reply;
        switch (command) {
            case 0x01:
                polled = false;
                printed = 0;
                ended = false;
                cancelled = false;
                printer.printing = true;
                reply = PrintCommands.cmdPrintStartSuccess;
                break;
            case 0x03:
                current = new Page();
                reply = PrintCommands.cmdPrintPageStartSuccess;
                break;
            case 0x13:
                if (current == null) {
                    current = new Page();
                }
                current.rows = u16(data, 0);
                // the page height alone (13 02) leaves the row width at the head's
                current.width = data.length >= 4 ? u16(data, 2) : printer.headWidth;
                if (data.length >= 6) {
                    current.copies = u16(data, 4);
                }
                current.dots = new boolean[current.rows][current.width];
                current.red = new boolean[current.rows][current.width];
                reply = data.length <= 4 ? PrintCommands.cmdPageHeightResponse : PrintCommands.cmdPageSizeResponse;
                break;
            case 0x05:
                reply = PrintCommands.cmdPrintPageNumberResponse;
                break;
            case 0x1E:
                reply = PrintCommands.cmdMarginTopResponse;
                break;
            case 0x20:
                reply = PrintCommands.cmdSpeedTwo;  // print clear allowed (30 01)
                break;
            case 0x15:
                if (current != null) {
                    current.copies = u16(data, 0);
                }
                reply = PrintCommands.cmdPrintTimesResponse;
                break;
            case 0x83:
            case 0x84:
            case 0x85:
            case 0x8A:
                reply = rows(command, data, printer.packetSize);
                break;
            case 0x86:
                reply = recheck(u16(data, 0) + 1);
                break;
            case 0xE3:
                if (current != null) {
                    pages.add(current);
                    push(out, printed, current.copies);
                    printed += current.copies;
                    current = null;
                }
                reply = PrintCommands.cmdPrintPageEndSuccess;
                break;
            case 0xA3:
                polled = true;
                reply = progress();
                break;
            case 0xF3:
                ended = true;
                printer.printing = false;
                reply = PrintCommands.cmdPrintEndSuccess;
                break;
            case 0xDA:
                cancelled = true;
                printer.printing = false;
                current = null;
                reply = PrintCommands.cmdPrintCancelSuccess;
                break;
            default:
                return false;
        }
        if (reply.length > 0) {
            synchronized (out) {
                out.write(reply);
                out.flush();
            }
        }
        return true;
    }

    /**
     * Decodes one row packet into the current page. After the last row of each packet of
     * packetSize rows (or of the page) it confirms the rows so far, as the task's line check reads.
     */
    private byte[] rows(int command, byte[] data, int packetSize) {
        Page page = current;
        if (page == null || page.dots == null || data.length < 3) {
            return new byte[0];
        }
        if (command == 0x8A) {
            return colourRows(page, data, packetSize);
        }
        int row = u16(data, 0);
        int repeat = command == 0x84 ? data[2] & 0xFF : data[5] & 0xFF;
        boolean[] dots = new boolean[page.width];
        if (command == 0x83) {
            for (int k = 6; k + 1 < data.length; k += 2) {
                int index = u16(data, k);
                if (index < page.width) {
                    dots[index] = true;
                }
            }
        } else if (command == 0x85) {
            for (int x = 0; x < page.width && 6 + x / 8 < data.length; x++) {
                dots[x] = (data[6 + x / 8] >> (7 - x % 8) & 1) == 1;
            }
        }
        return store(page, row, repeat, dots, new boolean[page.width], packetSize);
    }

    /**
     * A two-colour row packet (8A). Colour 0 (blank), 1 (red) or 2 (black) comes first, then 84, 83
     * or 85, the row, the span and the dots as listed or as bits (no counts), a blank row (84) of
     * colour 1 or 2 being a row wholly in it. Colour 3 (both) has the row and span, then a bit for
     * each dot of the row (its width rounded up to 8) that prints, then for each 8 of these with a
     * bit set one byte of their colours (bit 1 red, 0 black). A dot whose colour byte is missing
     * prints nothing.
     */
    private byte[] colourRows(Page page, byte[] data, int packetSize) {
        boolean[] black = new boolean[page.width];
        boolean[] red = new boolean[page.width];
        if (data[0] == 3) {
            int groups = (page.width + 7) / 8;
            int colours = 4 + groups;
            for (int g = 0; g < groups && 4 + g < data.length; g++) {
                int mask = data[4 + g] & 0xFF;
                if (mask == 0 || colours >= data.length) {
                    continue;
                }
                int colour = data[colours++] & 0xFF;
                for (int bit = 0; bit < 8 && g * 8 + bit < page.width; bit++) {
                    if ((mask >> (7 - bit) & 1) == 1) {
                        (((colour >> (7 - bit)) & 1) == 1 ? red : black)[g * 8 + bit] = true;
                    }
                }
            }
            return store(page, u16(data, 1), data[3] & 0xFF, black, red, packetSize);
        }
        boolean[] dots = data[0] == 1 ? red : data[0] == 2 ? black : new boolean[page.width];
        int kind = data[1] & 0xFF;
        for (int x = 0; x < page.width; x++) {
            dots[x] = kind == 0x84 || kind == 0x85 && 5 + x / 8 < data.length && (data[5 + x / 8] >> (7 - x % 8) & 1) == 1;
        }
        if (kind == 0x83) {
            for (int k = 5; k + 1 < data.length; k += 2) {
                int index = u16(data, k);
                if (index < page.width) {
                    dots[index] = true;
                }
            }
        }
        return store(page, u16(data, 2), data[4] & 0xFF, black, red, packetSize);
    }

    /** Keeps the rows' dots; after the last row of each packet of packetSize rows (or of the page), the line check. */
    private byte[] store(Page page, int row, int repeat, boolean[] dots, boolean[] red, int packetSize) {
        for (int r = row; r < row + repeat && r < page.rows; r++) {
            page.dots[r] = dots.clone();
            page.red[r] = red.clone();
        }
        page.rowsReceived = Math.max(page.rowsReceived, row + repeat);
        int packetEnd = Math.min((page.packetsChecked + 1) * packetSize, page.rows);
        if (page.rowsReceived < packetEnd) {
            return new byte[0];
        }
        page.packetsChecked++;
        return StandInPrinter.frame(0xD3, (byte) ((packetEnd - 1) >> 8), (byte) (packetEnd - 1), (byte) 1);
    }

    /** Asked again for the line check of `rows` rows: done (01) when they are all in, else busy (00). */
    private byte[] recheck(int rows) {
        Page page = current;
        boolean done = page != null && page.rowsReceived >= rows;
        return StandInPrinter.frame(0xD3, (byte) ((rows - 1) >> 8), (byte) (rows - 1), (byte) (done ? 1 : 0));
    }

    /** 55 55 B3: copies printed, status, free buffer, error code, pause; after an error, its frame first. */
    private byte[] progress() {
        boolean failed = errorAtCopy >= 0 && printed >= errorAtCopy;
        int copies = failed ? errorAtCopy : printed;
        byte[] status = StandInPrinter.frame(0xB3, (byte) (copies >> 8), (byte) copies, (byte) 1, (byte) 0,
                (byte) (freeSpace >> 8), (byte) freeSpace, (byte) (failed ? errorCode : 0), (byte) 0);
        return failed ? join(StandInPrinter.frame(0xDB, (byte) errorCode), status) : status;
    }

    private static byte[] join(byte[] first, byte[] second) {
        byte[] both = new byte[first.length + second.length];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    /**
     * Once the page end is answered, tells a host that hasn't polled in this job each of the page's
     * copies as it is printed: its count (55 55 E0), or the error frame once errorAtCopy is reached.
     */
    private void push(OutputStream out, int before, int copies) {
        if (polled) {
            return;
        }
        Thread thread = new Thread(() -> {
            try {
                for (int copy = before + 1; copy <= before + copies && !polled && !cancelled; copy++) {
                    Thread.sleep(printTime);
                    byte[] count = StandInPrinter.frame(0xE0, (byte) (copy >> 8), (byte) copy);
                    byte[] error = StandInPrinter.frame(0xDB, (byte) errorCode);
                    boolean failed = errorAtCopy >= 0 && copy >= errorAtCopy;
                    byte[] told = !failed ? count : copy == errorAtCopy ? join(count, error) : error;
                    synchronized (out) {
                        out.write(told);
                        out.flush();
                    }
                    if (failed) {
                        return;
                    }
                }
            } catch (IOException | InterruptedException e) {
                // link closed
            }
        }, "standin-print");
        thread.setDaemon(true);
        thread.start();
    }

    private static int u16(byte[] data, int offset) {
        return data.length >= offset + 2 ? (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF : 0;
    }
}
