package com.melbebex.www.jcprintersdk;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import standin.RealTimeSystemClock;
import standin.StandInPrintJob;
import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class ExploreTypesTest {
    JCPrintApi api;

    @Test
    public void explore() throws Exception {
        api = JCPrintApi.getInstance((Callback) Proxy.newProxyInstance(Callback.class.getClassLoader(),
                new Class<?>[]{Callback.class}, (proxy, method, args) -> null));
        api.initSdk(RuntimeEnvironment.getApplication());
        if (System.getProperty("log") != null) {
            PrintLog.loggingEnabled = true; PrintLog.verbose = true;
            PrintLog.primaryLogger = (a, b) -> System.err.println("LOG " + b);
            PrintLog.secondaryLogger = (a, b) -> { };
        }
        String only = System.getProperty("types", "256,260,512,513,768,771,775,1025,1792,2049,2304,2560,2816,3584,3840,4096,4352,4608,4864,4865,5120");
        String vers = System.getProperty("vers", "0,1,2,3");
        StringBuilder out = new StringBuilder();
        for (String ts : only.split(",")) {
            for (String vs : vers.split(",")) {
                int type = Integer.parseInt(ts), v = Integer.parseInt(vs);
                StandInPrinter printer = new StandInPrinter();
                printer.printerType = type;
                printer.protocol = v;
                StandInPrintJob job = StandInPrintJob.attach(printer);
                List<String> told = new CopyOnWriteArrayList<>();
                AtomicInteger committed = new AtomicInteger();
                Bitmap label = label(96, 80);
                PrintCallback cb = new PrintCallback() {
                    public void onError(int code) { told.add("E" + code); }
                    public void onError(int code, int state) { told.add("E" + code + "/" + state); }
                    public void onBufferFree(int page, int window) {
                        if (page == 1 && committed.compareAndSet(0, 1)) api.commitImageData(0, label, 30, 20, 2, 0, 0, 0, 0, "");
                    }
                    public void onProgress(int page, int copies, HashMap<String, Object> info) { told.add(page + "/" + copies); }
                    public void onCancelJob(boolean success) { told.add("C" + success); }
                };
                long t0 = System.currentTimeMillis();
                int c = api.connectWifiPrinter("127.0.0.1", printer.listen(0));
                String task = JCPrinterSdk.getInstance(null).printer.printerDriver == null ? "-" : JCPrinterSdk.getInstance(null).printer.printerDriver.getPrintTask().getClass().getSimpleName();
                api.setTotalPrintQuantity(2);
                api.startPrintJob(3, 1, java.util.Arrays.asList(1025, 2816, 3584, 5120).contains(type) ? 2 : 1, cb);
                for (int i = 0; i < 300 && !told.contains("1/2") && told.stream().noneMatch(s -> s.startsWith("E") && !s.startsWith("E30") && !s.startsWith("E19")); i++) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                boolean end = api.endPrintJob();
                shadowOf(Looper.getMainLooper()).idle();
                String line = type + " v" + v + " conn=" + c + " " + task + " told=" + told + " pages=" + job.pages.size() + " ended=" + job.ended + " end=" + end + " ms=" + (System.currentTimeMillis() - t0);
                System.err.println("EXPLORE " + line);
                if (System.getProperty("dump") != null) {
                    StringBuilder d = new StringBuilder();
                    for (byte[] r : printer.received) {
                        d.append(String.format("%02X", r[0] & 0xFF)).append(':');
                        for (int k = 1; k < r.length && k < 12; k++) d.append(String.format("%02X", r[k] & 0xFF));
                        d.append(' ');
                    }
                    System.err.println("DUMP " + d);
                }
                out.append(line).append('\n');
                api.close();
                printer.close();
            }
        }
        System.err.println("SUMMARY\n" + out);
    }

    private static Bitmap label(int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (i % width) % 5 == 0 && i / width > 20 ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
