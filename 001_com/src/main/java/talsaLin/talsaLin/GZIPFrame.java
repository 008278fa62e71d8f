/*
 * Gzip-compresses a byte array, then overwrites two fields of the result: header bytes 4–7 (the
 * gzip modification-time field) get the total compressed length, and the last four bytes (the gzip
 * size field) get a CRC32 of the bytes between them.
 */
package talsaLin.talsaLin;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

public class GZIPFrame
{
	public static byte[] codec(byte data[],int option)
	{
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();     


        try{
             GZIPOutputStream aa =  new GZIPOutputStream(new BufferedOutputStream(bos));
             aa.write(data);
             // close finishes the deflate stream, writes the gzip trailer and flushes the buffered
             // stream, so it must run before toByteArray reads bos.
             aa.close();
             
        }catch(IOException e){
            e.printStackTrace();
        }         
        byte[] dataGz = bos.toByteArray();
        
        long dataGzLen = dataGz.length;
        
        
        CRC32 crc32 = new CRC32();
        // Gzip output always has a 10-byte header and 8-byte trailer, so the range is valid: a
        // 30-byte result is checksummed over offsets 8 to 25, 18 bytes.
        crc32.update(dataGz , 8 , (int)(dataGzLen-8-4));
        long crcVal = crc32.getValue();
        
        
        // Both values are stored little-endian; a length of 30 becomes 1E 00 00 00.
        dataGz[4] = (byte) (( dataGzLen >> 0 ) & 0xFF);
        dataGz[5] = (byte) (( dataGzLen >> 8 ) & 0xFF);
        dataGz[6] = (byte) (( dataGzLen >> 16 ) & 0xFF);
        dataGz[7] = (byte) (( dataGzLen >> 24 ) & 0xFF);
      
        dataGz[dataGz.length-4] = (byte) (( crcVal >> 0 ) & 0xFF);
        dataGz[dataGz.length-3] = (byte) (( crcVal >> 8 ) & 0xFF);
        dataGz[dataGz.length-2] = (byte) (( crcVal >> 16 ) & 0xFF);
        dataGz[dataGz.length-1] = (byte) (( crcVal >> 24 ) & 0xFF);
        
		return dataGz;
	}
}
