/*
 * Feeds raw byte streams to PrinterPacket.parsePackets. A frame here is 0x55 0x55, a type byte, a
 * length byte, the payload, a check byte, then 0xAA 0xAA. A frame whose check fails is dropped and
 * parsing continues after it. A trailing frame that is cut short yields nothing.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrinterPacketTest {

    @Test
    public void framesWithTheirXorAreParsedAndABadChecksumIsDropped() {
        // The check is the XOR of type, length and payload: 0x10^0x02 = 0x12, ^0x01 = 0x13, ^0x02
        // = 0x11.
        byte[] good = {0x55, 0x55, 0x10, 0x02, 0x01, 0x02, 0x11, (byte) 0xAA, (byte) 0xAA};
        byte[] bad = {0x55, 0x55, 0x10, 0x02, 0x01, 0x02, 0x12, (byte) 0xAA, (byte) 0xAA};
        byte[] both = new byte[good.length + bad.length];
        // The bad frame comes first, so the good one must still be found after a rejected frame.
        System.arraycopy(bad, 0, both, 0, bad.length);
        System.arraycopy(good, 0, both, bad.length, good.length);

        PrinterPacket[] packets = PrinterPacket.parsePackets(both);

        assertEquals(1, packets.length);
        assertEquals(0x10, packets[0].packetType);
        assertArrayEquals(new byte[]{0x01, 0x02}, packets[0].payload);
    }

    @Test
    public void aFrameCutOffAtTheEndLeavesTheWholeFramesBeforeIt() {
        // The second frame's check is correct (0xE0^0x02^0x00^0x01 = 0xE3), but only one closing
        // 0xAA follows, so it is incomplete.
        byte[] data = {0x55, 0x55, 0x10, 0x02, 0x01, 0x02, 0x11, (byte) 0xAA, (byte) 0xAA,
                0x55, 0x55, (byte) 0xE0, 0x02, 0x00, 0x01, (byte) 0xE3, (byte) 0xAA};

        assertEquals(1, PrinterPacket.parsePackets(data).length);
    }
}
