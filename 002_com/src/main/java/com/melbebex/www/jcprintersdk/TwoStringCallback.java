package com.melbebex.www.jcprintersdk;

/**
 * Receives one log line: its priority and the formatted text.
 */
public interface TwoStringCallback {
    void log(String priority, String text);
}
