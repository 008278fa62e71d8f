/*
 * Event with no fields; creating one signals a print cancel.
 */
package com.melbebex.www.jcprintersdk.bean;

public class OnPrintCancel extends OnBaseData {


    public OnPrintCancel() {

    }

}
