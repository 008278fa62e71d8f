/*
 * Interface for passing a tag and a message string out for logging.
 */
package com.melbebex.www.jcprintersdk;

import androidx.annotation.NonNull;

public interface LogCallback {

    void log(@NonNull String tag, @NonNull String msg);
}
