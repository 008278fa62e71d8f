package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;

import java.io.InputStream;
import java.io.OutputStream;

public class UnsupportedDistributionNetwork extends DistributionNetworkSetter {
    public UnsupportedDistributionNetwork(int retryCount) {
    }

    /**
     * Always returns -3 and never touches the streams or the callback; retryCount is not used.
     */
    @Override
    public int setBluetoothDistributionNetwork(String ssidOrDeviceId, String passwordOrProfile, OutputStream out, InputStream in, Callback callback) {
        return -3;
    }
}
