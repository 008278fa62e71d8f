package com.syrovia.printer;

final class DeviceDiscoveryTask implements Runnable {

    private DeviceFoundReceiver receiver;
    private IDzPrinter2.DiscoveriedPrinter printer;

    public DeviceDiscoveryTask(DeviceFoundReceiver receiver, IDzPrinter2.DiscoveriedPrinter printer) {
        this.receiver = receiver;
        this.printer = printer;
    }

    @Override
    public final void run() {
        // Checked again because discovery may stop before this posted task runs. legacyDiscovery is
        // static, so one BLE hit sets it for every instance.
        if (receiver.printer.mDiscoveryReceiver != null) {
            if (!DzPrinter.legacyDiscovery && printer.addressType == IDzPrinter.AddressType.BLE) {
                DzPrinter.legacyDiscovery = true;
            }

            receiver.printer.onDeviceDiscovery(IDzPrinter.GeneralProgress.Info, printer);
            receiver.printer.notifyActionProgress(IDzPrinter.GeneralProgress.Info, printer);
        }
    }
}
