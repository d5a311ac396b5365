package com.selvero.xyxpos.core.print.usb;

public abstract class UsbPrinterSetupRequests {
    /**
     * The single shared setup-prompt queue, created once when the class loads.
     */
    public static final Logger queue = new Logger();
}
