// Stand-in for the firmware update of the packet-protocol label printer (a device that can't be
// had here), plugged into StandInPrinter as a command handler. It takes an update as part 003's
// JCAPI sends it: the request (F5, the new version as two bytes), which it allows (F6 01); then it
// asks for the image block by block (9A, the block number), keeps each block the host sends (9B:
// block number, size, up to 200 bytes, xor; StandInPrinter drops a damaged frame) and asks for the
// next, until the host says the image is complete (9C). It then installs the image, reporting the
// new version from then on, and answers 9D 00 00 01 01. Its requests come a moment after its
// replies, as a printer's do while it erases and writes its flash.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StandInFirmwareUpdate implements StandInPrinter.CommandHandler {

    /** The installed image, once an update is complete. */
    public volatile byte[] firmware;

    private final ByteArrayOutputStream blocks = new ByteArrayOutputStream();
    private int major, minor;

    /** Adds a firmware-update handler to the printer and returns it. */
    public static StandInFirmwareUpdate attach(StandInPrinter printer) {
        StandInFirmwareUpdate update = new StandInFirmwareUpdate();
        printer.handlers.add(update);
        return update;
    }

    @Override
    public boolean handle(StandInPrinter printer, int command, byte[] data, OutputStream out) throws IOException {
        if (command == 0xF5 && data.length == 2) {
            major = data[0] & 0xFF;
            minor = data[1] & 0xFF;
            blocks.reset();
            send(out, 0, StandInPrinter.frame(0xF6, (byte) 1));
            send(out, 200, request(0));
        } else if (command == 0x9B) {
            int block = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
            blocks.write(data, 3, data.length - 3);
            send(out, 20, request(block + 1));
        } else if (command == 0x9C) {
            firmware = blocks.toByteArray();
            printer.softwareMajor = major;
            printer.softwareMinor = minor;
            send(out, 20, end());
        } else {
            return false;
        }
        return true;
    }

    /** 55 55 9A: the block number in the place of the length, two zero bytes, xor. */
    private static byte[] request(int block) {
        byte hi = (byte) (block >> 8), lo = (byte) block;
        return new byte[]{0x55, 0x55, (byte) 0x9A, hi, lo, 0, 0, (byte) (0x9A ^ hi ^ lo), (byte) 0xAA, (byte) 0xAA};
    }

    /** 55 55 9D 00 00 01 01 xor: the update's end, installed. */
    private static byte[] end() {
        return new byte[]{0x55, 0x55, (byte) 0x9D, 0, 0, 1, 1, (byte) 0x9D, (byte) 0xAA, (byte) 0xAA};
    }

    private static void send(OutputStream out, int afterMillis, byte[] frame) throws IOException {
        try {
            Thread.sleep(afterMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (out) {
            out.write(frame);
            out.flush();
        }
    }
}
