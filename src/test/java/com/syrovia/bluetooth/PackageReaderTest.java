/*
 * Feeds bytes to a PackageReader whose two overrides only record what it recognises, frames into
 * packages and text lines into commands, so each test reads the reader's result straight from
 * these lists. The reader keeps state between receiveBytes calls, including a one-second window
 * after a bad frame.
 */
package com.syrovia.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.syrovia.data.DzPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Dz printer's replies as the reader splits them out of the stream: frames
 * {@code 1F type length data sum} and text lines.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageReaderTest {
    /** type 10, length 2, data 01 02; type to sum add up to FF */
    private static final byte[] FRAME = {0x1F, 0x10, 0x02, 0x01, 0x02, (byte) 0xEA};

    private final List<DzPackage> packages = new ArrayList<>();
    private final List<String> commands = new ArrayList<>();
    private final PackageReader reader = new PackageReader() {
        @Override
        public void onPackage(DzPackage pkg) {
            packages.add(pkg);
        }

        @Override
        public void onCommand(String cmd) {
            commands.add(cmd);
        }
    };

    @Test
    public void framesAndTextLinesAreSplitOut() {
        reader.receiveBytes(FRAME);
        // The carriage return ends the text line and is not part of the command, which comes out
        // as "OK".
        reader.receiveBytes("OK\r".getBytes());
        reader.receiveBytes(FRAME);

        assertEquals(2, packages.size());
        assertEquals(0x10, packages.get(1).type);
        assertArrayEquals(new byte[]{1, 2}, packages.get(1).data);
        assertEquals(Arrays.asList("OK"), commands);
    }

    @Test
    public void aFrameWithABadSumIsDroppedWithWhatFollowsForASecond() {
        byte[] bad = FRAME.clone();
        // Zeroing the sum breaks the check: 0x10+0x02+0x01+0x02 is 0x15, and only 0xEA brings the
        // total to 0xFF.
        bad[5] = 0x00;
        reader.receiveBytes(bad);
        reader.receiveBytes(FRAME);
        assertTrue(packages.isEmpty());

        // This moves the SystemClock on by 1001 ms, past the second after the bad frame, so the
        // same good frame is now accepted.
        SystemClock.sleep(1001);
        reader.receiveBytes(FRAME);
        assertEquals(1, packages.size());
    }
}
