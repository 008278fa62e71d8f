/*
 * Delivers one classic-discovery result to the printer through onDeviceDiscovery and
 * notifyActionProgress with Info progress. It does so only while mDiscoveryReceiver is still set
 * when the runnable executes.
 */
package com.syrovia.printer;

public final class DiscoveryNotifyRunnable implements Runnable
{
    private DiscoveryReceiver receiver;
    private IDzPrinter2.DiscoveriedPrinter discoveredPrinter;

    public DiscoveryNotifyRunnable(DiscoveryReceiver receiver, IDzPrinter2.DiscoveriedPrinter discoveredPrinter) {
        this.receiver = receiver;
        this.discoveredPrinter = discoveredPrinter;
    }

    @Override
    public final void run() {
        DzPrinter printer = receiver.printer;
        if (printer.mDiscoveryReceiver != null) {
            // The first BLE-typed result sets the static legacyDiscovery flag; once it is set,
            // later results leave it as it is.
            if (!DzPrinter.legacyDiscovery && discoveredPrinter.addressType == IDzPrinter.AddressType.BLE) {
                DzPrinter.legacyDiscovery = true;
            }
            IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Info;
            printer.onDeviceDiscovery(progress, discoveredPrinter);
            printer.notifyActionProgress(progress, discoveredPrinter);
        }
    }
}
