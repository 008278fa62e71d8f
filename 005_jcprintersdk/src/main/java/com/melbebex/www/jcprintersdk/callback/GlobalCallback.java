/*
 * Single-method listener that the SDK calls with an OnBaseData event.
 */
package com.melbebex.www.jcprintersdk.callback;

import com.melbebex.www.jcprintersdk.bean.OnBaseData;

public interface GlobalCallback {
    void sdkCallback(OnBaseData baseData);
}
