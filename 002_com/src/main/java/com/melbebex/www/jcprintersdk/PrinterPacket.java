/*
 * Extracts framed reply packets from a raw byte buffer. It scans for header bytes, validates the
 * length, trailer and XOR checksum, and copies each valid payload together with its type byte.
 */
package com.melbebex.www.jcprintersdk;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 返回数据包
 */
public class PrinterPacket
{
    public byte packetType;
    public byte[] payload;

    public PrinterPacket(byte packetType, byte[] payload)
    {
        this.packetType = packetType;
        this.payload = payload;
    }

    public static PrinterPacket[] parsePackets(byte[] data)
    {
        if (data == null)
        {
            return new PrinterPacket[0];
        }

        ArrayList<PrinterPacket> packets = new ArrayList<>();

        try
        {
            // Every offset is tried, including ones inside an earlier match, and a frame needs at
            // least 8 bytes from its start.
            for (int i = 0; i <= data.length - 8; i++)
            {
                if (data[i] == (byte) 0x55 && data[i + 1] == (byte) 0x55)
                {
                    // The frame is two 0x55 bytes, then type, length, payload, checksum and two
                    // 0xAA bytes. Length is a signed byte, so values over 127 are negative and
                    // rejected; e.g. length 2 spans 9 bytes.
                    byte length = data[i + 3];
                    if (length > 0 && i + 6 + length < data.length && data[i + 5 + length] == (byte) 0xAA && data[i + 6 + length] == (byte) 0xAA)
                    {
                        byte packetType = data[i + 2];
                        // The checksum is type XOR length XOR every payload byte, and it must
                        // equal the byte after the payload.
                        byte calculatedChecksum = (byte) (packetType ^ length);
                        for (int j = 0; j < length; j++)
                        {
                            calculatedChecksum ^= data[i + 4 + j];
                        }
                        if (calculatedChecksum == data[i + 4 + length])
                        {
                            packets.add(new PrinterPacket(packetType, Arrays.copyOfRange(data, i + 4, i + 4 + length)));
                        }
                    }
                }
            }

            return packets.toArray(new PrinterPacket[0]);

        }
        catch (Exception e)
        {
            // Any exception yields an empty array and drops packets already found.
            return new PrinterPacket[0];
        }
    }
}
