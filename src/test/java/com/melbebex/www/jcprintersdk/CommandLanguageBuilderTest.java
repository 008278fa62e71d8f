package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ralvedex.sdk.barcode.enumeration.InstructionType;
import com.ralvedex.sdk.barcode.enumeration.PaperMode;
import com.ralvedex.sdk.barcode.enumeration.PrintMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import standin.StandInCommandPrinter;

/**
 * The text the command-language printers receive, through the parts the connector takes from
 * InstructionParts.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandLanguageBuilderTest {

    /** Records what the parts write; answers a status query with the reply it holds. */
    static final class RecordingSink implements PrintDataSink {
        final StringBuilder sent = new StringBuilder();
        final ByteArrayOutputStream raw = new ByteArrayOutputStream();
        String reply = "";
        /** Thrown by writeBytes when set, as a link that breaks mid-write does. */
        RuntimeException writeFailure;

        @Override
        public int writeWithHeader(byte[] bytes, String header) {
            byte[] r = reply.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(r, 0, bytes, 0, r.length);
            return r.length;
        }

        @Override
        public void writeBytes(byte[] data) {
            if (writeFailure != null) {
                throw writeFailure;
            }
            sent.append("<").append(data.length).append(" bytes>");
            raw.writeBytes(data);
        }

        @Override
        public void writeString(String commands) {
            sent.append(commands);
            raw.writeBytes(commands.getBytes(StandardCharsets.ISO_8859_1));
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

    /** Gap (web) sensing selects the gap sensor, mark sensing the black-line one, as ^MN W and M do. */
    @Test
    public void bpltPaperModesSelectTheirSensor() {
        RecordingSink sink = new RecordingSink();
        InstructionParts parts = parts(sink, InstructionType.BPLT);
        parts.getFirstPart().setPaperMode(PaperMode.WebSensing);
        parts.getFirstPart().setPaperMode(PaperMode.MarkSensing);
        parts.getFirstPart().setPaperMode(PaperMode.Continue);
        assertEquals("GAP 2 mm,0\r\nBLINE 2 mm,0\r\nGAP 0,0\r\n", sink.sent.toString());
    }

    /** A graphic whose bytes can't be written fails the label; its caller doesn't take it as sent. */
    @Test
    public void aGraphicThatCannotBeWrittenFailsTheLabel() {
        for (InstructionType type : new InstructionType[]{InstructionType.BPLT, InstructionType.BPLE}) {
            RecordingSink sink = new RecordingSink();
            sink.writeFailure = new IllegalStateException("link broken");
            PageCallback page = parts(sink, type).getThirdPart();
            page.onPageReady(8, 2);
            try {
                page.onPageBitmapReady(0, 0, Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888));
                fail(type + " reported a graphic it could not write as sent: " + sink.sent);
            } catch (IllegalStateException expected) {
                assertEquals("link broken", expected.getMessage());
            }
        }
    }

    /**
     * Each language's graphic goes top row first, with a dot where the bitmap is black (1 or 0 as
     * the language has it) and none in the padding past the bitmap's width.
     */
    @Test
    public void graphicRowsRunTopDownWithBlankPadding() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(13, 5, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 13; x++) {
                bitmap.setPixel(x, y, (x + 2 * y) % 3 == 0 || y == 0 ? Color.BLACK : Color.WHITE);
            }
        }
        // 13 dots pad to 32: 4 bytes a row. BPLZ comes back through the stand-in's decoder;
        // the others carry the rows plain (hex for BPLC), then the given number of bytes.
        RecordingSink bplz = new RecordingSink();
        parts(bplz, InstructionType.BPLZ).getThirdPart().onPageBitmapReady(0, 0, bitmap);
        String sent = bplz.raw.toString(StandardCharsets.ISO_8859_1);
        byte[] graphic = sent.substring(sent.indexOf(",20,4,") + 6).getBytes(StandardCharsets.ISO_8859_1);
        assertRows(bitmap, StandInCommandPrinter.decodeGraphic(new ByteArrayInputStream(graphic), 5, 4));
        assertRows(bitmap, sentRows(InstructionType.BPLC, bitmap, true, 2, true));
        assertRows(bitmap, sentRows(InstructionType.BPLT, bitmap, false, 0, false));
        assertRows(bitmap, sentRows(InstructionType.BPLE, bitmap, false, 2, false));
        assertRows(bitmap, sentRows(InstructionType.BPLA, bitmap, false, 7, true));
    }

    private static boolean[][] sentRows(InstructionType type, Bitmap bitmap, boolean hex, int after, boolean blackIsOne) {
        RecordingSink sink = new RecordingSink();
        parts(sink, type).getThirdPart().onPageBitmapReady(0, 0, bitmap);
        byte[] sent = sink.raw.toByteArray();
        int size = hex ? 40 : 20;
        String rows = new String(sent, sent.length - after - size, size, StandardCharsets.ISO_8859_1);
        boolean[][] dots = new boolean[5][32];
        for (int i = 0; i < 20; i++) {
            int b = hex ? Integer.parseInt(rows.substring(2 * i, 2 * i + 2), 16) : rows.charAt(i);
            for (int bit = 0; bit < 8; bit++) {
                dots[i / 4][i % 4 * 8 + bit] = ((b & (0x80 >> bit)) != 0) == blackIsOne;
            }
        }
        return dots;
    }

    private static void assertRows(Bitmap bitmap, boolean[][] dots) {
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 32; x++) {
                assertEquals(x + "," + y, x < 13 && bitmap.getPixel(x, y) == Color.BLACK, dots[y][x]);
            }
        }
    }
}
