/*
 * Reassembles incoming bytes in a 1024-byte buffer into binary packages or text commands and
 * reports them through the abstract onPackage and onCommand. Each byte passes through receiveByte,
 * which applies timed discard windows, then through feedByte. feedByte first offers the buffer to
 * an optional PackageFilter, then parses a package when the buffer starts with
 * DzPackage.readStartByte, or otherwise collects text up to a 0, CR or LF terminator. When
 * feedByte returns false, the buffer is cleared and input is ignored until a one-second pause.
 */
package com.syrovia.bluetooth;

import android.os.SystemClock;
import android.text.TextUtils;

import com.syrovia.common.IntHolder;
import com.syrovia.common.IntValue;
import com.syrovia.common.Logger;
import com.syrovia.common.Settings;
import com.syrovia.data.DzPackage;

import java.io.InvalidObjectException;

public abstract class PackageReader {
    public interface PackageFilter {
        // Returns the number of bytes consumed from buf at offset;
        // 0 leaves the rest to normal decoding, a negative value holds it back.
        public int consume(byte[] buf, int offset, int length);
    };

    private static Logger log = Logger.getLogger("Bluetooth.PackageReader");

    public abstract void onPackage(DzPackage pkg);

    public abstract void onCommand(String cmd);

    private byte[] buffer = new byte[1024];

    private int length = 0;

    private PackageFilter filter = null;

    /**
     * A newly set filter is run at once over the bytes already buffered.
     */
    public final void setFilter(PackageFilter value) {
        this.filter = value;
        if(this.filter != null) {
            this.flushFiltered();
        }
    }

    /**
     * Example: a failure at t=5000 sets ignoreUntil to -6000; a byte at 5500 is dropped and pushes
     * it to -6500; a byte at 7000 is decoded normally again.
     */
    public final void receiveByte(byte b) {
        long t = SystemClock.uptimeMillis();
        if(this.ignoreUntil != 0) {
            if(this.ignoreUntil > 0) {
                if(t >= this.ignoreUntil) {
                    if(this.length != 0) {
                        log.error("Ignored data: " + Settings.toHex(this.buffer, 0, this.length));
                        this.length = 0;
                    }
                    // A byte arriving within one second after the partial-message deadline is also
                    // dropped and opens a discard window; later bytes start a new message.
                    if(t < this.ignoreUntil + 1000) {
                        log.error("Ignored data: 0x" + IntValue.toHex(b, false));
                        this.ignoreUntil = -(t + 1000);
                        return;
                    }
                }
            }else if(t < -this.ignoreUntil) {
                log.error("Ignored data: 0x" + IntValue.toHex(b, false));
                this.ignoreUntil = -(t + 1000);
                return;
            }
        }

        if(this.feedByte(b)) {
            if(this.length > 0) {
                this.ignoreUntil = t + 10 * 1000;
            }else {
                this.ignoreUntil = 0;
            }
        }else {
            this.ignoreUntil = -(t + 1000);
            this.length = 0;
        }
    }

    public final void receiveBytes(byte[] bytes) {
        if(bytes != null && bytes.length > 0) {
            for(byte bb: bytes) {
                this.receiveByte(bb);
            }
        }
    }

    /**
     * 0 means normal decoding. A positive value is the deadline for a buffered partial message, 10
     * s after the last byte. A negative value is minus the time until which bytes are dropped.
     */
    private long ignoreUntil = 0;

    private boolean feedByte(byte b) {
        if(this.length >= this.buffer.length) {
            log.error("Package exceeds max package size!");
            return false;
        }

        this.buffer[this.length++] = b;

        // Bytes that the filter holds back (negative return) or consumes completely end this
        // byte's handling without decoding.
        if(this.filter != null) {
            if(this.flushFiltered()) {
                return true;
            }
            if(this.length <= 0) {
                return true;
            }
        }

        if(this.buffer[0] == DzPackage.readStartByte) {
            try {
                DzPackage pkg = DzPackage.parse(this.buffer, 0, this.length);
                // Null means the package is still incomplete, so its bytes stay buffered.
                if(pkg == null) {
                    return true;
                }

                try {
                    this.onPackage(pkg);
                }catch(Exception e) {
                    e.printStackTrace();
                }
                this.length = 0;
                return true;
            }catch(InvalidObjectException e) {
                log.error("Invalid package: " + Settings.toHex(this.buffer, 0, this.length));
                e.printStackTrace();
                return false;
            }
        }
        // Text must start with a byte from 0 to 0x7E; a signed negative byte is 0x80 or higher and
        // is rejected with it.
        if(this.buffer[0] < 0 || this.buffer[0] >= 0x7F) {
            log.error("Invalid leading byte: " + Settings.toHex(this.buffer, 0, this.length));
            return false;
        }

        if(b == 0 || b == '\r' || b == '\n') {
            // A lone terminator is simply discarded; longer text is read as a C string, trimmed,
            // and reported if it is not empty.
            if(this.length > 1) {
                String s = IntHolder.readCString(this.buffer, 0, this.length);
                if(s == null) {
                    log.error("Invalid command: " + Settings.toHex(this.buffer, 0, this.length));
                    return false;
                }
                s = s.trim();
                if(!TextUtils.isEmpty(s)) {
                    if(log.isVerbose()) {
                        log.verbose("onReadCommand: " + s);
                    }
                    try {
                        this.onCommand(s);
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            this.length = 0;
        }
        return true;
    }

    /**
     * Offers the buffer to the filter from offset 0 for as long as it keeps consuming, then drops
     * the consumed bytes. Returns true when the filter's last answer was negative.
     */
    private boolean flushFiltered() {
        int fed = 0;
        int offset = 0;
        while(offset < this.length) {
            PackageFilter filter = this.filter;
            if(filter == null) {
                fed = 0;
                break;
            }
            fed = filter.consume(this.buffer, offset, this.length);
            if(fed <= 0) {
                break;
            }
            offset += fed;
        }

        if(offset > 0) {
            if(offset < this.length) {
                Settings.copyBytes(this.buffer, 0, this.buffer, offset, this.length);
                this.length -= offset;
            }else {
                this.length = 0;
            }
        }
        return fed < 0;
    }
}
