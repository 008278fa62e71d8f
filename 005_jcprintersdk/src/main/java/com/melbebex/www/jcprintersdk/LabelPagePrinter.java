/*
 * Keeps one lazily created instance, made under the class lock, that sets isBusy before handing
 * each page to the inherited both-side-cut sending logic.
 */
package com.melbebex.www.jcprintersdk;

public class LabelPagePrinter extends BothSideCutStrategy {
    public static LabelPagePrinter instance;

    public static LabelPagePrinter getInstance6() {
        if (null == instance) {
            synchronized (LabelPagePrinter.class) {
                if (null == instance) {
                    instance = new LabelPagePrinter();
                }
            }
        }
        return instance;
    }

    @Override
    public void sendPage(PagePrintTask task) {
        this.isBusy = true;
        super.sendPage(task);
    }
}
