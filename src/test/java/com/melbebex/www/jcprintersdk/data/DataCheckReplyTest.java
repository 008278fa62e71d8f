package com.melbebex.www.jcprintersdk.data;

import static org.junit.Assert.assertEquals;

import com.melbebex.www.jcprintersdk.bean.HeartStatus;
import com.melbebex.www.jcprintersdk.callback.Callback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * How the built DataCheck reads the V4 heartbeat status that reaches the app's Callback (its
 * info replies are taken through the getters in JCPrintApiTest and PrinterApiTest).
 */
@RunWith(RobolectricTestRunner.class)
public class DataCheckReplyTest {

    @Test
    public void v4HeartbeatReportsBatteryShareAndCover() {
        HeartStatus.lastPowerLevel = -1;
        HeartStatus.lastClosingState = -1;
        final List<String> events = new ArrayList<>();
        Callback callback = new Callback() {
            public void onConnectSuccess(String sn, int id) { }
            public void onDisConnect() { }
            public void onElectricityChange(int e) { events.add("power " + e); }
            public void onCoverStatus(int t) { events.add("cover " + t); }
            public void onPaperStatus(int t) { }
            public void onRfidReadStatus(int t) { }
            public void onRibbonStatus(int t) { }
            public void onRibbonRfidReadStatus(int t) { }
            public void onFirmErrors() { }
        };
        // 55 55 D9 len, then from the head: power 3 (of 4 levels) at +6, cover 0 (closed) at +8
        byte[] frame = {0x55, 0x55, (byte) 0xD9, 0x09, 0, 0, 3, 20, 0, 0, 0, 0, 0, 0, 0, (byte) 0xAA, (byte) 0xAA};
        DataCheck.parsePrinterAdvancedDataV4(frame, 4, callback);
        assertEquals("power 75", events.get(0));
        assertEquals("cover 1", events.get(1));
    }
}
