/*
 * Delivers a USB permission answer to UsbPrinterPermissionReceiver the way the system would. It
 * resolves the receiver from the manifest and creates it by class name. Passing means delivering a
 * denial throws nothing.
 */
package com.selvero.xyxpos.core.print.usb

import android.app.AppComponentFactory
import android.app.Application
import android.content.Intent
import android.hardware.usb.UsbManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UsbPrinterPermissionReceiverTest {

    @Test
    fun theSystemDeliversThePermissionAnswerToTheDeclaredReceiver() {
        val app = RuntimeEnvironment.getApplication()
        val answer = Intent(app, UsbPrinterPermissionReceiver::class.java)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
        // single() fails unless exactly one declared receiver matches this explicit intent.
        val declared = app.packageManager.queryBroadcastReceivers(answer, 0).single().activityInfo.name
        // As the system does for a receiver declared in the manifest: create it by name, then deliver.
        AppComponentFactory().instantiateReceiver(app.classLoader, declared, answer).onReceive(app, answer)
    }
}
