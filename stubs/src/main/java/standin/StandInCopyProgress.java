// Stand-in for what a label printer reports while it prints (a device that can't be had here),
// plugged into StandInPrinter as a command handler ahead of StandInPrintJob, to which it leaves
// each command: once a page has ended (E3) it prints the page's copies (15) one after another,
// copyMillis each, and after each pushes the copies printed so far in the job
// (55 55 E0 02 count xor AA AA), as part 003's JCAPI reads them on a type-2 printer. A new job (01)
// counts from 0; a cancel (DA) stops the printing.
package standin;

import java.io.IOException;
import java.io.OutputStream;

public class StandInCopyProgress implements StandInPrinter.CommandHandler {

    /** How long one copy takes. */
    public volatile int copyMillis = 100;
    /** Copies printed in the current job. */
    public volatile int printed;

    private int pageCopies = 1;
    private int pending;
    private boolean printing;

    /** Puts a copy-progress handler ahead of the printer's other handlers and returns it. */
    public static StandInCopyProgress attach(StandInPrinter printer) {
        StandInCopyProgress progress = new StandInCopyProgress();
        printer.handlers.add(0, progress);
        return progress;
    }

    @Override
    public synchronized boolean handle(StandInPrinter printer, int command, byte[] data, OutputStream out) {
        if (command == 0x01) {
            printed = 0;
        } else if (command == 0x15 && data.length >= 2) {
            pageCopies = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
        } else if (command == 0xE3) {
            pending += pageCopies;
            pageCopies = 1;
            if (!printing) {
                printing = true;
                Thread thread = new Thread(() -> print(out), "standin-copies");
                thread.setDaemon(true);
                thread.start();
            }
        } else if (command == 0xDA) {
            pending = 0;
        }
        return false;
    }

    private void print(OutputStream out) {
        try {
            while (true) {
                Thread.sleep(copyMillis);
                int count;
                synchronized (this) {
                    if (pending == 0) {
                        printing = false;
                        return;
                    }
                    pending--;
                    count = ++printed;
                }
                synchronized (out) {
                    out.write(StandInPrinter.frame(0xE0, (byte) (count >> 8), (byte) count));
                    out.flush();
                }
            }
        } catch (IOException | InterruptedException e) {
            synchronized (this) {
                printing = false;  // the link closed
            }
        }
    }
}
