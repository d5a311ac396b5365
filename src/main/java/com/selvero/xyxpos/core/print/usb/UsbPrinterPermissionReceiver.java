package com.selvero.xyxpos.core.print.usb;

import android.content.BroadcastReceiver;

/**
 * Abstract; subclasses must implement onReceive from BroadcastReceiver.
 */
public abstract class UsbPrinterPermissionReceiver extends BroadcastReceiver {

}
