/*
 * Listens for one pending USB permission request from requestUsbPermissionAndWait and ignores
 * other actions and other devices. On a grant it asks UsbPrinterAutoRegistrar to register
 * printers, and on grant or denial it releases the waiting thread, which then checks hasPermission
 * itself.
 */
package com.selvero.xyxpos.core.print.execute

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.core.content.IntentCompat
import com.selvero.xyxpos.core.print.usb.UsbPrinterAutoRegistrar
import java.util.concurrent.CountDownLatch

/** 接收 USB 打印机授权结果；授权成功时触发自动注册，并释放等待方。 */
internal class UsbPermissionReceiver(
    private val device: UsbDevice,
    private val appContext: Context,
    private val permissionResult: CountDownLatch,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || intent.action != "com.selvero.xyxpos.core.print.USB_PERMISSION") return
        val requestedDevice = IntentCompat.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        // A missing device extra gives null and is ignored too, so a result for another device
        // cannot release this waiter.
        if (requestedDevice?.deviceId != device.deviceId) return
        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            UsbPrinterAutoRegistrar.requestRegistration(appContext.applicationContext)
        }
        // Also reached on denial, so the waiter wakes at once instead of waiting out its 30 s
        // timeout.
        permissionResult.countDown()
    }
}
