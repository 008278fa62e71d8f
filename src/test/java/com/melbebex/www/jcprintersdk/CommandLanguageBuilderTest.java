package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ralvedex.sdk.barcode.enumeration.InstructionType;
import com.ralvedex.sdk.barcode.enumeration.PaperMode;
import com.ralvedex.sdk.barcode.enumeration.PrintMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * The text the command-language printers receive, through the parts the connector takes from
 * InstructionParts.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandLanguageBuilderTest {

    /** Records what the parts write; answers a status query with the reply it holds. */
    static final class RecordingSink implements PrintDataSink {
        final StringBuilder sent = new StringBuilder();
        String reply = "";

        @Override
        public int writeWithHeader(byte[] bytes, String header) {
            byte[] r = reply.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(r, 0, bytes, 0, r.length);
            return r.length;
        }

        @Override
        public void writeBytes(byte[] data) {
            sent.append("<").append(data.length).append(" bytes>");
        }

        @Override
        public void writeString(String commands) {
            sent.append(commands);
        }

        @Override
        public void flush() {
        }
    }

    private static InstructionParts parts(RecordingSink sink, InstructionType type) {
        InstructionParts.InstructionPartsBuilder builder = new InstructionParts.InstructionPartsBuilder();
        builder.setSource(sink);
        builder.setInstructionType(type);
        return builder.getParts();
    }

    @Test
    public void bplzLabelFromSettingsToQuantity() throws Exception {
        RecordingSink sink = new RecordingSink();
        InstructionParts parts = parts(sink, InstructionType.BPLZ);
        parts.getFirstPart().setDensity(40);
        parts.getFirstPart().setPaperMode(PaperMode.WebSensing);
        parts.getThirdPart().onPageReady(300, 200);
        parts.getThirdPart().onPageBitmapReady(0, 0, Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888));
        parts.getSecondPart().onProgress(2, 1);
        String sent = sink.sent.toString();
        assertTrue(sent, sent.startsWith("~SD30\r\n^XA^JSA^MNW^XZ\r\n^XA^PW300^LL200\r\n~DGR:PRNBUF.GRF,8,4,<"));
        assertTrue(sent, sent.endsWith("bytes>^FO0,0^XGR:PRNBUF.GRF,1,1^FS^PQ2,,1^XZ\r\n"));

        // the print method is the 4 hex digits before the reply's last two characters
        sink.reply = "@0001\r\n";
        assertEquals(PrintMethod.ThermalTransfer, parts.getSixthPart().getPrintMethod());
    }
}
