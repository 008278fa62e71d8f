/*
 * Moves bytes and text between the app and a Bluetooth printer over an RFCOMM serial socket. The
 * constructor only resolves the device from a MAC address; connectSocket must run before any write
 * or read, because it sets socket, inputStream and outputStream. writeBytes sends raw bytes in
 * paced 1024-byte chunks, sendCommand and writeString send encoded text, and read, flush and
 * writeWithHeader take whatever the printer has sent. Depending on the method, an I/O failure is
 * printed, rethrown as a bare IOException, or rethrown unchecked through sneakyThrow.
 */
package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * describe : Central control for serial port data transmission
 */
public class PrinterCommander implements PrintDataSink {
    /**
     * The Serial Port Profile service UUID, passed by connectSocket when creating the RFCOMM
     * socket.
     */
    public static final UUID SPP_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");
    public BluetoothAdapter adapter = null;
    public BluetoothDevice device = null;
    public BluetoothSocket socket = null;
    public InputStream inputStream = null;
    public OutputStream outputStream = null;

    public String encoding = null;
    /**
     * Milliseconds; only writeWithHeader reads it.
     */
    public int timeout = 90 * 1000;


    /**
     * Only looks up the remote device; no socket is opened until connectSocket. getRemoteDevice
     * rejects a malformed MAC with IllegalArgumentException.
     */
    public PrinterCommander(BluetoothAdapter adapter, String mac) {
        // the receiver is created but never registered
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice device = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    device.getName();
                    //Pair onSuccess
                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                    // Only a bond reaching BOND_BONDED triggers connectSocket; other states are
                    // ignored, and a connect failure is only printed.
                    switch (state) {
                        case BluetoothDevice.BOND_BONDED:
                            try {
                                connectSocket();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }

            }

        };
        this.adapter = adapter;
        device = adapter.getRemoteDevice(mac);
    }


    /**
     * The streams are taken before connect. connect blocks until the link is up, or throws an
     * IOException that propagates to the caller.
     */
    public void connectSocket() throws IOException {
        socket = device
                .createInsecureRfcommSocketToServiceRecord(SPP_UUID);
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
        socket.connect();
    }


    /**
     * Charset name used by sendCommand. It must be set before sending text: with null, getBytes
     * throws and sendCommand turns that into an IOException.
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    public void writeBytes(byte[] data) {
        if (data == null)
            return;
        int size = data.length;
        long temp = System.currentTimeMillis();
        // Works on a copy of data, so changes to the caller's array during the paced write do not
        // alter what is sent.
        byte[] IOContent = new byte[size];
        Arrays.fill(IOContent, (byte) 0);

        /*Copy the function to the specified source array, starting from the specified source array position to the location of the target array*/
        System.arraycopy(data, 0, IOContent, 0, size);

        // Payloads over 1024 bytes go out in 1024-byte chunks, each preceded by a 100 ms pause,
        // then any remainder with no pause. Example: 2500 bytes give two full chunks (200 ms of
        // pauses) and a 452-byte tail.
        if (size > 1024) {
            int item = 1024;
            int offset = 0;
            byte[] packets = new byte[item];
            Arrays.fill(packets, (byte) 0);
            int n = size / item;
            int mod = size % item;
            for (int i = 0; i < n; i++) {
                System.arraycopy(IOContent, i * item + offset, packets, 0, item);
                try {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    outputStream.write(packets);
                } catch (IOException e) {
                    e.printStackTrace();
                    String message = new String("bluetooth write Io Error!");
                    packets = null;
                    IOContent = null;
                    return;
                }
            }
            if (mod != 0) {
                byte[] temp_packets = new byte[mod];
                for (int i = 0; i < mod; i++) {
                    temp_packets[i] = IOContent[n * item + i];
                }
                try {
                    outputStream.write(temp_packets);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                outputStream.write(IOContent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public void writeString(String s) {
        try {
            sendCommand(s);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public void sendCommand(String s) throws IOException {
        if (s == null)
            return;
        try {
            outputStream.write(s.getBytes(encoding));
            // Pauses about 1 ms per 5 characters after the write, at least 1 ms: 23 characters
            // wait 4 ms, 3 characters wait 1 ms.
            int waitTime = s.length() / 5;
            if (waitTime == 0)
                waitTime = 1;
            try {
                Thread.sleep(waitTime);
            } catch (InterruptedException e) {
            }
            return;
        } catch (Exception e) {
            String message = new String("bluetooth write Io Error!");
            throw new IOException();
        }

    }

    /**
     * Closes output, then input, then the socket; the first failure skips the remaining closes and
     * is rethrown as a bare IOException.
     */
    public void close() throws IOException {
        try {
            outputStream.close();
            inputStream.close();
            socket.close();
        } catch (Exception e) {
            String message = new String("bluetooth disconnect Io Error!");
            throw new IOException();
        }
    }

    public void checkNonNegative(int value) {
        // Only negative values throw; zero passes.
        if (value < 0) {
            throw new IllegalArgumentException();
        }
    }


    /**
     * Discard the bytes available on the input stream.
     */
    @Override
    public void flush() throws IOException {
        // Drains only what is buffered at this moment; bytes that arrive later stay for the next
        // read.
        int n = inputStream.available();
        if (n > 0) {
            byte[] buffer = new byte[n];
            inputStream.read(buffer);
        }
    }

    /**
     * Read from stream.
     */
    public int read(byte[] buffer) {
        // Returns 0 at once for a null buffer or when nothing is available; otherwise returns up
        // to buffer.length bytes. An IOException escapes unchecked through sneakyThrow.
        if (buffer == null)
            return 0;
        try {
            int n = 0;
            n = inputStream.available();
            if (n > 0) {
                return inputStream.read(buffer);
            } else {
                return 0;
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Read into buffer until the header is received
     */

    @SuppressWarnings("ConstantConditions")
    @Override
    public int writeWithHeader(byte[] buffer, String header) {
        // Fills buffer with all text received up to and including the end of header, reading until
        // that header shows up or timeout passes.
        String expectString = header;
        /*客户接收到的字符串*/
        String expectedBuffer = new String();
        byte[] receivedBuffer = new byte[10240];
        int start = -1;
        /*接收到的字节 */
        int received_bytes = 0;
        int temp = -1;

        int buffer_length = buffer.length;
        StringBuffer RburnStringBuffer = new StringBuffer();
        long nowTime = System.currentTimeMillis();
        long endTime = nowTime + timeout;

        // Keeps reading for up to timeout ms (90 s unless set) until the collected text contains the header.
        while (System.currentTimeMillis() < endTime) {
            Arrays.fill(receivedBuffer, (byte) 0);
            // An empty read loops again at once with no pause; the 200 ms sleep follows only reads
            // that brought data but no header yet.
            if ((temp = read(receivedBuffer)) <= 0)
                continue;

            RburnStringBuffer.append(new String(receivedBuffer).substring(0, temp));

            expectedBuffer = RburnStringBuffer.toString();
            /*判断缓冲区是否包含指定的数据*/
            if (expectedBuffer.indexOf(expectString) >= 0) {
                break;
            }
            SystemClock.sleep(200);
        }
        /*返回指定字符串匹配的第一个字符的索引值，如果没有匹配的字符串则返回 -1*/
        start = expectedBuffer.indexOf(expectString);
        int expectStringLength = expectString.length();
        Arrays.fill(receivedBuffer, (byte) 0);
        byte[] recivedByte = expectedBuffer.getBytes();
        // Copies only when the match ends strictly before the end of buffer; otherwise it returns
        // 0 even though the header arrived. Example: received xxOK with header OK and a 10-byte
        // buffer copies 4 bytes and returns 4; with a 4-byte buffer it returns 0.
        if (start >= 0 && (start + expectStringLength) < buffer_length) {
            received_bytes = start + expectStringLength;
            for (int i = 0; i < received_bytes; i++) {
                buffer[i] = recivedByte[i];
            }
        } else {
            received_bytes = 0;
        }
        return received_bytes;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The RuntimeException return type lets callers write throw sneakyThrow(e) so the compiler
        // treats the branch as ending; the method never returns normally.
        throw (T) throwable;
    }
}
