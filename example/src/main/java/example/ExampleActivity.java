/*
 * Walks an app through the SDK's connection life cycle against a StandInPrinter started in the
 * same process. It connects over TCP, reads the printer's information, closes, prints labels, then
 * connects over Bluetooth, reads again and closes. Every step result and every printer callback
 * goes to both the Android log and standard output through print. The steps run on their own
 * thread, started from onCreate, and try-with-resources closes the StandInPrinter when they end or
 * fail.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.melbebex.www.jcprintersdk.JCPrintApi;
import com.melbebex.www.jcprintersdk.JCPrinterSdk;
import com.melbebex.www.jcprintersdk.PrintStateHolder;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import standin.StandInPrinter;

/**
 * A calling app's part: starts the stand-in printer, connects to it over Wi-Fi (TCP) and then over
 * Bluetooth through JCPrintApi, reads the printer's information, prints labels (LabelPrinting),
 * disconnects, and prints each step's result and each callback. The printer address, port and Bluetooth address come from the
 * settings example.printer.host (127.0.0.1), standin.printer.port and example.printer.mac.
 */
public class ExampleActivity extends Activity {

    private static final String TAG = "Example";

    /**
     * The same Callback object is passed to both JCPrintApi.getInstance and
     * JCPrinterSdk.getInstance, so connection and status events from either path are printed here.
     */
    private final Callback callback = new Callback() {
        @Override
        public void onConnectSuccess(String address, int type) {
            print("callback onConnectSuccess", address + " (connection type " + type + ")");
        }

        @Override
        public void onDisConnect() {
            print("callback onDisConnect", "");
        }

        @Override
        public void onElectricityChange(int powerLevel) {
            print("callback onElectricityChange", powerLevel);
        }

        @Override
        public void onCoverStatus(int coverStatus) {
            print("callback onCoverStatus", coverStatus);
        }

        @Override
        public void onPaperStatus(int paperStatus) {
            print("callback onPaperStatus", paperStatus);
        }

        @Override
        public void onRfidReadStatus(int rfidReadStatus) {
            print("callback onRfidReadStatus", rfidReadStatus);
        }

        @Override
        public void onRibbonStatus(int ribbonStatus) {
            print("callback onRibbonStatus", ribbonStatus);
        }

        @Override
        public void onRibbonRfidReadStatus(int status) {
            print("callback onRibbonRfidReadStatus", status);
        }

        @Override
        public void onFirmErrors() {
            print("callback onFirmErrors", "");
        }
    };

    /** Runs the steps off the main thread, as an app does with blocking SDK calls. */
    public final Thread steps = new Thread(this::runSteps, "example-steps");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        steps.start();
    }

    private void runSteps() {
        try (StandInPrinter printer = new StandInPrinter()) {
            // The port that listen returns, not the raw setting, is the one passed to
            // connectWifiPrinter.
            int port = printer.listen(StandInPrinter.portSetting());
            // The host setting overrides the printer's own address; without it the connection goes
            // to printer.address.
            String host = System.getProperty("example.printer.host", printer.address);
            String mac = System.getProperty("example.printer.mac", "DC:0D:30:12:34:56");
            // The Bluetooth attachment and connectBluetoothPrinter below both take the one mac
            // value, so the two always agree.
            printer.attachBluetooth(mac);

            JCPrintApi api = JCPrintApi.getInstance(callback);
            print("getSdkVersion", api.getSdkVersion());
            print("initSdk", api.initSdk(getApplication()));

            print("connectWifiPrinter " + host + ":" + port, api.connectWifiPrinter(host, port));
            print("isConnection", api.isConnection());
            readInformation();
            // The Wi-Fi link is closed before LabelPrinting, and isConnection is logged again so
            // that the output shows the link dropped.
            api.close();
            print("close", "done");
            print("isConnection", api.isConnection());

            LabelPrinting.run(api, printer, host, port);

            print("connectBluetoothPrinter " + mac, api.connectBluetoothPrinter(mac));
            print("isConnection", api.isConnection());
            readInformation();
            api.close();
            print("close", "done");
        } catch (IOException | InterruptedException e) {
            print("stand-in printer", e);
        }
    }

    /** Reads what the connected printer reports, as the SDK's own methods do. */
    private void readInformation() {
        JCPrinter printer = JCPrinterSdk.getInstance(callback).printer;
        print("printer type", JCPrinter.printerType);
        print("software version", printer.getSoftwareVersion());
        print("hardware version", printer.getHardwareVersion());
        // Without a driver, only the type and the two version lines are printed.
        if (printer.printerDriver == null) {
            return;
        }
        PrinterInfoGetter info = printer.printerDriver.getInfoGetter();
        OutputStream out = printer.getOutputStream();
        InputStream in = printer.getInputStream();
        // the heartbeat is held while the queries run, as the SDK's own getters do
        PrintStateHolder.getInstance().setEnabled(false);
        print("serial number", info.getPrinterSn(out, in, callback));
        print("Bluetooth address", info.getPrinterBluetoothAddress(out, in, callback));
        print("battery", info.getPrinterElectricity(out, in, callback));
        print("density", info.getPrinterDensity(out, in, callback));
        print("speed", info.getPrinterSpeed(out, in, callback));
        print("label type", info.getLabelType(out, in, callback));
        print("print mode", info.getPrintMode(out, in, callback));
        print("language", info.getPrinterLanguage(out, in, callback));
        print("auto-off time", info.getAutoShutDownTime(out, in, callback));
        PrintStateHolder.getInstance().setEnabled(true);
    }

    /**
     * Each line goes to the Android log under TAG and also to standard output, so it appears in
     * both.
     */
    private static void print(String step, Object result) {
        String line = step + ": " + result;
        Log.i(TAG, line);
        System.out.println(line);
    }
}
