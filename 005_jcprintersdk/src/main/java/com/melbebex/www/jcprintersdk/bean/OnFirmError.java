/*
 * Event with no fields; its type alone is the whole message.
 */
package com.melbebex.www.jcprintersdk.bean;

public class OnFirmError extends OnBaseData {

    public OnFirmError() {
        super();
    }

}
