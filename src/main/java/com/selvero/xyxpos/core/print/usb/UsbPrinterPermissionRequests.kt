/*
 * Tracks USB printer permission prompts per shop scope token, each keyed by shop id, token
 * generation and device id. request asks the system at most once per key and records the prompt.
 * If permission is already held, request instead marks an existing entry completed. isAwaiting
 * then reports whether a recorded prompt is still open.
 */
package com.selvero.xyxpos.core.print.usb

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

internal object UsbPrinterPermissionRequests {
    private data class Request(
        val token: ShopDataScopeToken,
        val path: String?,
        val vendorId: Int,
        val productId: Int,
        val completed: Boolean,
    )

    /**
     * A key looks like shop 7, generation 2, device 1003 giving "7/2/1003". request prunes entries
     * whose token differs from its own, so the map keeps only the current scope's prompts.
     */
    private val requests = ConcurrentHashMap<String, Request>()

    fun request(
        context: Context,
        device: UsbDevice,
        token: ShopDataScopeToken,
    ) {
        /**
         * Without a USB service there is nothing to ask, so the call returns quietly.
         */
        val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return
        if (usbManager.hasPermission(device)) {
            // When permission is already granted, only an existing entry is flagged completed,
            // which makes isAwaiting false. No new entry is created.
            requests.computeIfPresent("${token.shopId}/${token.generation}/${device.deviceId}") { _, request ->
                request.copy(completed = true)
            }
            return
        }
        ShopDataScope.requireUnchanged(token)
        requests.entries.removeIf { (_, request) ->
            request.token != token
        }

        val request = Request(
            token = token,
            path = device.deviceName,
            vendorId = device.vendorId,
            productId = device.productId,
            completed = false,
        )
        val pendingKey = "${token.shopId}/${token.generation}/${device.deviceId}"
        /**
         * Any entry already under this key stops a second system dialog for the same device and
         * scope.
         */
        if (requests.putIfAbsent(pendingKey, request) != null) {
            return
        }

        try {
            ShopDataScope.requireUnchanged(token)
            // The key is put into the data URI, so each device gets its own PendingIntent. With
            // FLAG_UPDATE_CURRENT, a repeat for the same key reuses that intent.
            val intent = Intent(context, UsbPrinterPermissionReceiver::class.java)
                .setData(Uri.parse("usb-printer-defaults://permission/$pendingKey"))
            // The system fills in the permission result extras, so the intent has to stay mutable on API 31+.
            val flags = (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0) or
                PendingIntent.FLAG_UPDATE_CURRENT
            usbManager.requestPermission(
                device,
                PendingIntent.getBroadcast(context, 0, intent, flags),
            )
            CoreLogger.i(
                "UsbPrinterPermission",
                "USB默认配置请求系统授权 request=$request",
            )
        } catch (error: CancellationException) {
            // Removing by key and value drops only this call's entry, so the device can be
            // requested again later.
            requests.remove(pendingKey, request)
            throw error
        } catch (error: Exception) {
            requests.remove(pendingKey, request)
            CoreLogger.e(
                "UsbPrinterPermission",
                "USB默认配置授权请求失败 request=$request",
                error,
            )
        }
    }

    fun isAwaiting(
        device: UsbDevice,
        token: ShopDataScopeToken,
    ): Boolean {
        // Returns true only for a recorded prompt that has not been marked completed.
        val request = requests["${token.shopId}/${token.generation}/${device.deviceId}"] ?: return false
        return !request.completed
    }
}
