package com.selvero.xyxpos.core.print.usb;

public abstract class UsbPrinterSetupRequests {
    /**
     * The shared queue of USB printer setup requests (this package's Logger), created once when
     * the class loads.
     */
    public static final Logger queue = new Logger(26);
}
