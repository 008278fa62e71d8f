/*
 * Listener for print data flow: need and needAppData ask for more data, and onError reports an
 * error with a list of PagePrintTask items.
 */
package com.melbebex.www.jcprintersdk.callback;

import com.melbebex.www.jcprintersdk.PagePrintTask;

import java.util.ArrayList;

public interface NeedDataCallBack {
    void need();

    void needAppData();

    void onError(ArrayList<PagePrintTask> taskList);
}
