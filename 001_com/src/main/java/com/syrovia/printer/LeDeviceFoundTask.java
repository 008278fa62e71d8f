/*
 * Runnable posted for each device found by an LE scan. When run, it reports the device through
 * onDeviceDiscovery and the action progress. When both low discovery flag bits are set and the
 * device name indicates dual mode, it first dispatches an event result to the hardware state
 * machine.
 */
package com.syrovia.printer;

import com.syrovia.bluetooth.BluetoothUtils;

final class LeDeviceFoundTask implements Runnable {

    private LeScanListener scanner;
    private IDzPrinter2.DiscoveriedPrinter printer;

    public LeDeviceFoundTask(LeScanListener scanner, IDzPrinter2.DiscoveriedPrinter printer) {
        this.scanner = scanner;
        this.printer = printer;
    }

    @Override
    public final void run() {
        // Checked again because scanning may stop between posting and running; a cleared callback
        // drops the result.
        if (scanner.printer.mLeScanCallback != null) {

            if ((scanner.printer.mDiscoveryFlags & 3) == 3) {
                // 找到了对应的双模设备
                if (BluetoothUtils.getAddressTypeByName(printer.shownName) == IDzPrinter.AddressType.DUAL) {
                    scanner.printer.mHardware.dispatchEventResult(1073741824);
                }
            }

            scanner.printer.onDeviceDiscovery(IDzPrinter.GeneralProgress.Info, printer);
            scanner.printer.notifyActionProgress(IDzPrinter.GeneralProgress.Info, printer);
        }
    }
}
