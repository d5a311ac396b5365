package com.selvero.xyxpos.core.print.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

/**
 * Receives the answer to a USB printer permission prompt. A grant registers the attached printers
 * again, which also marks the pending request completed.
 */
public class UsbPrinterPermissionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            UsbPrinterAutoRegistrar.INSTANCE.requestRegistration(context);
        }
    }
}
