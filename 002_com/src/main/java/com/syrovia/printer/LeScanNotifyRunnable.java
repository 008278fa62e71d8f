/*
 * Delivers one BLE scan result to the printer with Info progress while mLeScanCallback is still
 * set. Depending on the discovery flags and the device name, it may first signal the hardware
 * state machine.
 */
package com.syrovia.printer;

import com.syrovia.bluetooth.BluetoothUtils;

public final class LeScanNotifyRunnable implements Runnable
{
    private BleScanCallback scanCallback;
    private IDzPrinter2.DiscoveriedPrinter discoveredPrinter;

    public LeScanNotifyRunnable(BleScanCallback scanCallback, IDzPrinter2.DiscoveriedPrinter discoveredPrinter) {
        this.scanCallback = scanCallback;
        this.discoveredPrinter = discoveredPrinter;
    }

    @Override
    public final void run() {
        DzPrinter printer = scanCallback.printer;
        if (printer.mLeScanCallback != null) {
            // Both low bits of mDiscoveryFlags must be set: flags 1 or 2 skip the name check,
            // while 3 or 7 enter it.
            if ((printer.mDiscoveryFlags & 3) == 3) {
                if (BluetoothUtils.getAddressTypeByName(discoveredPrinter.shownName)
                        == IDzPrinter.AddressType.DUAL) {
                    // A device whose shown name maps to the DUAL address type sends result
                    // 1073741824, which is bit 30 or 0x40000000, to the hardware machine.
                    printer.mHardware.dispatchEventResult(1073741824);
                }
            }
            IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Info;
            printer.onDeviceDiscovery(progress, discoveredPrinter);
            printer.notifyActionProgress(progress, discoveredPrinter);
        }
    }
}
