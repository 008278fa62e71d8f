/*
 * Builds DzPackage frames with toBytes, parses them back with parse and fills a PackageBuffer,
 * checking each byte against frames worked out by hand. The tests tell apart the three outcomes of
 * parse: a package, null while the frame is still incomplete, and InvalidObjectException when the
 * sum fails.
 */
package com.syrovia.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InvalidObjectException;
import java.util.Arrays;

/**
 * The tag frame of the LPAPI printers: 1F type len data ~sum, a two-byte length from 0xC0 bytes on,
 * and the package buffer that DzPrinter fills with tag packages.
 */
@RunWith(RobolectricTestRunner.class)
public class DzPackageTest {

    @Test
    public void frameCarriesLengthAndInvertedSum() throws Exception {
        byte[] frame = new DzPackage((byte) 0x71, new byte[]{1, 2}).toBytes();
        assertArrayEquals(new byte[]{0x1F, 0x71, 2, 1, 2, (byte) ~(0x71 + 2 + 1 + 2)}, frame);
        DzPackage back = DzPackage.parse(frame, 0, frame.length);
        assertEquals(0x71, back.type);
        assertArrayEquals(new byte[]{1, 2}, back.data);
        // one byte short: not complete yet
        assertNull(DzPackage.parse(frame, 0, frame.length - 1));
        // Flipping one data bit leaves the sum stale, so the complete frame must be rejected
        // rather than returned.
        frame[3] ^= 0x10;
        try {
            DzPackage.parse(frame, 0, frame.length);
            fail();
        } catch (InvalidObjectException expected) {
        }
    }

    @Test
    public void longDataTakesTwoLengthBytes() throws Exception {
        byte[] data = new byte[300];
        Arrays.fill(data, (byte) 7);
        byte[] frame = new DzPackage((byte) 0x21, data).toBytes();
        // 1F, type, two length bytes, 300 data bytes and the sum make 305.
        assertEquals(305, frame.length);
        // 300 is 0x12C: its high part 0x01 is joined with 0xC0 to give 0xC1, and the low byte 0x2C
        // follows.
        assertEquals((byte) 0xC1, frame[2]);
        assertEquals((byte) 0x2C, frame[3]);
        assertArrayEquals(data, DzPackage.parse(frame, 0, frame.length).data);
    }

    @Test
    public void bufferWritesEachTagWhole() {
        PackageBuffer buffer = new PackageBuffer();
        buffer.writeTagData((byte) 0x43, new byte[]{5});
        buffer.writeTagByte((byte) 0x77, (byte) 1);
        assertArrayEquals(new byte[]{0x1F, 0x43, 1, 5, (byte) ~(0x43 + 1 + 5), 0x1F, 0x77, 1, 1, (byte) ~(0x77 + 1 + 1)},
                Arrays.copyOf(buffer.buffer, buffer.getSize()));
        // a package that does not fit is refused and nothing of it is written
        assertFalse(buffer.writeTagData((byte) 0x27, new byte[1000]));
        // The 1000-byte package would need 1005 bytes, so the size stays at the 10 bytes of the
        // two 5-byte tags already written.
        assertEquals(10, buffer.getSize());
    }
}
