package com.selvero.xyxpos.core.print.usb;

import com.elvishew.xlog.Logger;

public abstract class UsbPrinterSetupRequests {
    /**
     * A single shared logger, created once when the class loads.
     */
    public static final Logger queue = new Logger(26);
}
