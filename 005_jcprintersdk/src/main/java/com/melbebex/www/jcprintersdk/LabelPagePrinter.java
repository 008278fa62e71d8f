package com.melbebex.www.jcprintersdk;

public class LabelPagePrinter extends BothSideCutStrategy {
    public static LabelPagePrinter instance6;

    /**
     * Lazily created shared instance, double-checked under the class lock.
     */
    public static LabelPagePrinter getInstance6() {
        if (null == instance6) {
            synchronized (LabelPagePrinter.class) {
                if (null == instance6) {
                    instance6 = new LabelPagePrinter();
                }
            }
        }
        return instance6;
    }

    @Override
    public void sendPage(PagePrintTask task) {
        // The busy flag is set before the cut strategy sends the page.
        this.isBusy = true;
        super.sendPage(task);
    }
}
