package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.update.appUpdateScope
import android.os.Process
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.coroutine.Trace
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.core.update.CoreAppInstallConfirmationAuthority
import com.selvero.xyxpos.core.update.CoreAppUpdateMonitor
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import java.net.InetAddress
import java.net.NetworkInterface
import kotlinx.coroutines.Dispatchers

/**
 * Runs one of several fixed actions chosen by classId and returns its result. Kinds constructed:
 * 20 and 21 (the app-update install scope and the role-published refresh PosApplication installs)
 * 24 (the payment id sequence) and 27 (the bound shop, PosApplication's bound-shop provider). The other kinds the first commit merged here stand in
 * OrderUtilDispatchActionSpareBranches (pending/); ids 5, 6, 12 and 18 (core.ui's
 * composition-local defaults) stand in core.ui.CoreUiDispatchAction.
 */
class OrderUtilDispatchAction(
    private val classId: Int
) : () -> Any? {
    override fun invoke(): Any? {
        return when (classId) {
            20 -> ShopDataScope.captureTokenOrNull()?.let { appUpdateScope(it.shopId) }
            21 -> {
                // Incrementing and publishing under one lock makes every revision strictly larger than
                // the previous one, even when calls overlap; it is set before the refresh is launched.
                synchronized(CoreAppUpdateMonitor.roleSequence) {
                    CoreAppUpdateMonitor.roleRevision.value = CoreAppUpdateMonitor.roleSequence.incrementAndGet()
                }
                Trace.launchIsolated(CoreAppUpdateMonitor.scope, Dispatchers.Main) {
                    CoreAppInstallConfirmationAuthority.refresh()
                }
                Unit
            }
            24 -> {
                var hardwareAddress: ByteArray? = null
                try {
                    val lanAddress = CoreConnectivityMonitor.state.value.lanAddresses.firstOrNull()?.address
                    // Tries the interface that owns the first LAN address, then eth0, then wlan0.
                    val networkInterface = lanAddress?.let { NetworkInterface.getByInetAddress(InetAddress.getByName(it)) }
                        ?: NetworkInterface.getByName("eth0")
                        ?: NetworkInterface.getByName("wlan0")
                    if (networkInterface != null) {
                        hardwareAddress = networkInterface.hardwareAddress
                    }
                } catch (e: Exception) {
                    // Any lookup failure is logged and leaves hardwareAddress null, so workerId
                    // stays 1.
                    CoreLogger.e(
                        "PaymentIds",
                        "\u652f\u4ed8\u96ea\u82b1\u8282\u70b9\u786c\u4ef6\u5730\u5740\u8bfb\u53d6\u5931\u8d25\uff0c\u6309\u540e\u53f0\u9ed8\u8ba4\u8282\u70b9\u89c4\u5219\u751f\u6210",
                        e
                    )
                }
                // 由硬件地址末两字节推导节点号，取不到时为 1
                var workerId = 1L
                if (hardwareAddress != null && hardwareAddress.size >= 2) {
                    val size = hardwareAddress.size
                    // The last two bytes are read little-endian. For example, bytes 0x12, 0x34
                    // give 0x3412 = 13330; shr 6 gives 208; 208 % 32 gives 16.
                    workerId = (((hardwareAddress[size - 2].toLong() and 0xffL) or
                            ((hardwareAddress[size - 1].toLong() and 0xffL) shl 8)) shr 6) % 32
                }
                // The second value mixes workerId with the process id. It is masked to 16 bits,
                // then taken mod 32, so it lies in 0..31.
                CateringXPaymentSequence(
                    workerId,
                    ("$workerId${Process.myPid()}".hashCode().toLong() and 0xffffL) % 32
                )
            }
            // Returns null until the bound shop snapshot has been initialized.
            27 -> if (DeviceBindingStore.boundShopIdSnapshotInitialized) {
                DeviceBindingStore.boundShopIdSnapshot
            } else {
                null
            }
            else -> Unit
        }
    }
}
