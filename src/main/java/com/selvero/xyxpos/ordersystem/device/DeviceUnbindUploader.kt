/*
 * Follows up device unbinds for one shop workspace and registers attached USB printers as default
 * print targets for the local device. Each entry point takes a ShopDataScopeToken and checks it
 * again through ShopDataScope before each step that has an effect, so the work stops once the
 * workspace or its binding generation changes. The unbind paths read entries from
 * CoreDeviceUnbindStore. They either pass them, with callbacks, to the shared
 * DeviceUnbindBatchRecovery, or, for the local device, clear local data and reopen activation. USB
 * registration lists printer-like devices and reads their IEEE 1284 id when names are not enough.
 * It then requests permission and saves a config or queues a setup request, checking the runtime
 * snapshot again before each device and each save.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.print.execute.findWritableInterface
import com.selvero.xyxpos.core.print.usb.isPrinter
import com.selvero.xyxpos.core.print.usb.toDeviceInfo
import com.selvero.xyxpos.core.print.usb.isBuiltInAlias
import com.selvero.xyxpos.core.print.model.outputType
import com.selvero.xyxpos.sync.model.request
import com.selvero.xyxpos.sync.order.create
import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.core.device.CoreDeviceUnbindNotice
import com.selvero.xyxpos.core.device.CoreDeviceUnbindStore
import com.selvero.xyxpos.core.device.CoreLocalDeviceRuntimeInfo
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.print.model.PrinterConnectionConfig
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.print.usb.UsbPrinterPermissionRequests
import com.selvero.xyxpos.core.print.usb.UsbPrinterSetupRequests
import com.selvero.xyxpos.setting.component.openActivation
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.recordDeviceUnbindNoticeTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext

internal object DeviceUnbindUploader {
    /**
     * A single recovery instance is shared by flushCleanup and flushRecover, so any state it keeps
     * spans both entry points.
     */
    private val recovery = DeviceUnbindBatchRecovery()

    suspend fun flushCleanup(context: Context, token: ShopDataScopeToken) {
        // Entries are reloaded from the store for the token's shop, and each confirmed member is
        // handed to cleanupConfirmedMember.
        recovery.cleanupConfirmed(
            token = token,
            load = { CoreDeviceUnbindStore.read(context, token.shopId) },
            action = { item -> cleanupConfirmedMember(context, token, item) },
            requireGeneration = { ShopDataScope.requireUnchanged(token) }
        )
    }

    /**
     * Each item must carry deviceId, requestId and sn. The order is fixed: recheck the token,
     * record the unbind notice, remove the member's local data by sn, then mark the request
     * LOCAL_PENDING.
     */
    private suspend fun cleanupConfirmedMember(
        context: Context,
        token: ShopDataScopeToken,
        item: JSONObject
    ) {
        ShopDataScope.requireUnchanged(token)
        val notice = CoreDeviceUnbindNotice(
            shopId = token.shopId,
            targetDeviceId = item.getLong("deviceId"),
            requestId = item.getString("requestId"),
            targetSn = item.getString("sn")
        )
        withContext(Dispatchers.IO) {
            // recordDeviceUnbindNoticeTask returns a function, and it is applied here to the IO
            // coroutine scope so the notice is recorded off the caller's dispatcher.
            recordDeviceUnbindNoticeTask(token, notice)(this)
        }
        DeviceLocalMemberCleanup.remove(context, token, item.getString("sn"))
        // The phase change and the change notification run only while the token is still
        // unchanged.
        ShopDataScope.withUnchanged(token) {
            DeviceUnbindRegistry.setPhase(
                context = context,
                workspaceScopeKey = token.shopId,
                requestId = item.getString("requestId"),
                phase = "LOCAL_PENDING",
                message = "成员已解绑，正在执行自动本地清理。"
            )
            DeviceUnbindRegistry.notifyChanged()
        }
    }

    suspend fun flushLocal(context: Context, token: ShopDataScopeToken) {
        completeLocal(context, token)
    }

    /**
     * Local cleanup runs only when at least one entry is reported, a reported entry is the local
     * device, and no non-local entry is still unreported; otherwise it returns without changes.
     */
    internal suspend fun completeLocal(context: Context, token: ShopDataScopeToken) {
        ShopDataScope.requireUnchanged(token)
        val all = CoreDeviceUnbindStore.read(context, token.shopId)
        // getBooleanValue yields false for a missing key, so entries without a reported flag count
        // as not reported.
        val reported = all.filter { it.getBooleanValue("reported") }
        if (reported.isEmpty()) {
            return
        }
        if (reported.none { it.getBooleanValue("isLocal") }) {
            return
        }
        if (all.any { !it.getBooleanValue("isLocal") && !it.getBooleanValue("reported") }) {
            // 仍有其他成员未上报时，暂不清理本机。
            return
        }

        // Duplicate sn values across reported entries collapse into one removal.
        val snSet = reported
            .map { it.getString("sn") }
            .toSet()
        remove(context, token, snSet)
        // The generation is read from the token before the IO hop; the cleanup reports its own
        // generation, and that one is used afterwards.
        val generation = token.generation
        val result = withContext(Dispatchers.IO) {
            DeviceDeactivationCleanup.cleanup(context, generation)
        }
        // An incomplete cleanup throws, so activation is never opened over partly cleared data.
        if (!result.completed) {
            throw IllegalStateException("本机解绑后的本地清理尚未完成")
        }
        // Activation opens under the generation returned by the cleanup, not under the token's
        // older one.
        ShopDataScope.withActiveBindingGeneration(result.generation) {
            openActivation(context)
        }
    }

    suspend fun flushLocalUpload(context: Context, token: ShopDataScopeToken) {
        // Only the token check runs on the caller's dispatcher; the device-type upload itself runs
        // on IO.
        ShopDataScope.requireUnchanged(token)
        withContext(Dispatchers.IO) {
            DeviceTypeUploader.flush(context, token)
        }
    }

    suspend fun flushRecover(context: Context, token: ShopDataScopeToken) {
        ShopDataScope.requireUnchanged(token)

        // 仅在工作区未切换时解析当前设备的后端路由。
        fun currentRoute(): DeviceBackendRoute? {
            // Returning null here tells recovery there is no usable route once the active token
            // differs from the one this flush started with.
            if (ShopDataScope.captureTokenOrNull() != token) {
                return null
            }
            return resolveDeviceBackendRoute(
                token = token,
                runtimeSnapshot = OrderSyncTaskService.currentLocalRuntimeState(),
                masterSnProvider = OrderSyncTaskService::currentConnectedMasterSn
            )
        }

        // deviceTypeSync and requireActive only recheck the token here. Orphan phase updates pass
        // a null requestId, and confirmed members reuse the same cleanup as flushCleanup.
        recovery.recover(
            token = token,
            load = { CoreDeviceUnbindStore.read(context, token.shopId) },
            currentRoute = ::currentRoute,
            deviceTypeSync = { ShopDataScope.requireUnchanged(token) },
            orphanPhaseUpdater = { workspaceScopeKey, phase, message ->
                ShopDataScope.requireUnchanged(token)
                DeviceUnbindRegistry.setPhase(context, workspaceScopeKey, null, phase, message)
            },
            action = { item -> cleanupConfirmedMember(context, token, item) },
            requireGeneration = { ShopDataScope.requireUnchanged(token) },
            completeLocal = { completeLocal(context, token) },
            requireActive = { ShopDataScope.requireUnchanged(token) }
        )
    }

    /**
     * Does nothing when there is no token, no runtime info, runtime info for another shop or
     * generation, or a device type that is unknown, AD or SERVER.
     */
    suspend fun registerUsbPrinters(context: Context, expectedToken: ShopDataScopeToken?) {
        val token = expectedToken ?: return
        // The store is first fetched on IO and the result dropped; it is fetched again below on
        // the caller's dispatcher.
        withContext(Dispatchers.IO) {
            CorePrintCoordinatorStore.get()
        }
        val resolvedRuntime = currentLocalDeviceRuntimeInfo() ?: return
        if (resolvedRuntime.shopId != token.shopId || resolvedRuntime.bindingGeneration != token.generation) {
            return
        }
        val deviceType = BackendDeviceType.fromValue(resolvedRuntime.deviceTypeCode)
        if (deviceType == null || deviceType == BackendDeviceType.AD || deviceType == BackendDeviceType.SERVER) {
            return
        }
        // The caller's context is captured so later runtime checks, including the one inside the
        // saveDevice callback, test this job's cancellation.
        val runtimeContext = currentCoroutineContext()
        validateRuntime(runtimeContext, token, resolvedRuntime)

        val coordinator = CorePrintCoordinatorStore.get()
        val existingConfigs = coordinator.repository.getDevices()
        val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
        // Devices are listed through the application context's manager, while permission lookups
        // use the manager from the given context; if that one is null, no permission or setup
        // request is made.
        val listingManager = context.applicationContext.getSystemService(Context.USB_SERVICE) as? UsbManager
        val usbDevices = if (listingManager == null) {
            emptyList()
        } else {
            (listingManager.deviceList ?: emptyMap()).values
                .filter { !it.isBuiltInAlias() && it.findWritableInterface() != null && it.toDeviceInfo().isPrinter() }
                .groupBy { it.vendorId to it.productId }
                .values
                .filter { it.size == 1 }
                .map { it.single() }
                .map { usbDevice ->
                    val deviceInfo = usbDevice.toDeviceInfo()
                    // The IEEE 1284 id is read only when product and manufacturer names leave the
                    // output type UNKNOWN, since reading it opens the device.
                    if (outputType(deviceInfo.productName, deviceInfo.manufacturerName, null) != PrinterOutputType.UNKNOWN) {
                        deviceInfo
                    } else {
                        deviceInfo.copy(ieee1284DeviceId = listingManager.readStandardIdentity(usbDevice))
                    }
                }
        }
        usbDevices.forEach { device ->
            try {
                // A runtime change throws here; IllegalStateException is caught below, so it is
                // logged for this device and the loop goes on to the next.
                validateRuntime(runtimeContext, token, resolvedRuntime)
                val existingUsbConfig = existingConfigs.firstOrNull { config ->
                    val connection = config.connection
                    connection is PrinterConnectionConfig.Usb &&
                        connection.vendorId == device.vendorId &&
                        connection.productId == device.productId
                }
                // singleOrNull gives null when the device is gone or when several live devices
                // share the ids.
                val liveUsbDevice = usbManager?.deviceList?.values?.singleOrNull {
                    it.vendorId == device.vendorId && it.productId == device.productId
                }
                // 已停用的配置不再申请USB权限。
                if (existingUsbConfig?.enabled != false && liveUsbDevice != null) {
                    UsbPrinterPermissionRequests.request(
                        context = context.applicationContext,
                        device = liveUsbDevice,
                        token = token
                    )
                }
                // A new config from create wins. Otherwise an existing USB config is reused only
                // if it already has an auto-assigned type, which is replaced with the current one;
                // configs with no auto-assigned type are left untouched.
                val matchedConfig = create(device, deviceType)
                    ?: existingConfigs.firstOrNull { config ->
                        val connection = config.connection
                        connection is PrinterConnectionConfig.Usb &&
                            connection.vendorId == device.vendorId &&
                            connection.productId == device.productId &&
                            config.autoAssignedDeviceType != null
                    }?.copy(autoAssignedDeviceType = deviceType.value)
                if (matchedConfig != null) {
                    // The save callback runs the runtime check again, so a config is not saved
                    // under a changed shop, generation, sn or device type.
                    coordinator.saveDevice(matchedConfig) {
                        validateRuntime(runtimeContext, token, resolvedRuntime)
                    }
                    CoreLogger.i("UsbPrinterAutoRegistrar", "USB默认任务已保存 type=$deviceType device=$device config=$matchedConfig")
                } else {
                    CoreLogger.i(
                        "UsbPrinterAutoRegistrar",
                        "USB默认任务未分配，输出类型不明确或本机用途不适用 type=$deviceType device=$device"
                    )
                    // A setup request is queued only for an unconfigured, present device whose
                    // type stays UNKNOWN even with its 1284 id, and whose permission request is
                    // not still pending.
                    if (existingUsbConfig == null && liveUsbDevice != null &&
                        outputType(device.productName, device.manufacturerName, device.ieee1284DeviceId) ==
                        PrinterOutputType.UNKNOWN &&
                        !UsbPrinterPermissionRequests.isAwaiting(liveUsbDevice, token)
                    ) {
                        validateRuntime(runtimeContext, token, resolvedRuntime)
                        ShopDataScope.withUnchanged(token) {
                            UsbPrinterSetupRequests.queue.request(token, liveUsbDevice, device, deviceType)
                        }
                    }
                }
                // Devices that now have a config, new or old, are marked configured in the setup
                // queue.
                if (matchedConfig != null || existingUsbConfig != null) {
                    UsbPrinterSetupRequests.queue.configured(device.vendorId, device.productId)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                CoreLogger.e("UsbPrinterAutoRegistrar", "USB默认任务登记失败 type=$deviceType device=$device", e)
            }
        }
    }

    /**
     * Returns null when no online provider is set or no local runtime state exists. isHost is
     * passed only when the role is ready and isHost is non-null.
     */
    private fun currentLocalDeviceRuntimeInfo(): CoreLocalDeviceRuntimeInfo? {
        if (CoreDeviceOnlineStore.provider == null) {
            return null
        }
        val state = OrderSyncTaskService.currentLocalRuntimeState() ?: return null
        return CoreLocalDeviceRuntimeInfo(
            state.shopId,
            state.bindingGeneration,
            state.sn,
            state.displayName,
            state.deviceType.toBackendDeviceType(),
            if (state.isHost != null && state.roleReady) state.isHost else null,
            state.roleReady,
            state.serviceOnline
        )
    }

    /**
     * Throws if the captured job was cancelled, the token changed, runtime info vanished, or shop,
     * generation, sn or device type code differ from the snapshot taken at the start.
     */
    private fun validateRuntime(
        context: CoroutineContext,
        token: ShopDataScopeToken,
        expected: CoreLocalDeviceRuntimeInfo
    ) {
        context.ensureActive()
        ShopDataScope.requireUnchanged(token)
        val current = currentLocalDeviceRuntimeInfo()
        check(
            current != null &&
                current.shopId == expected.shopId &&
                current.bindingGeneration == expected.bindingGeneration &&
                current.sn == expected.sn &&
                current.deviceTypeCode == expected.deviceTypeCode
        ) { "USB_DEFAULTS_RUNTIME_CHANGED expected=$expected current=$current" }
    }

    // 通过打印机类接口读取 IEEE 1284 设备标识。
    private fun UsbManager.readStandardIdentity(device: UsbDevice): String? {
        // Without USB permission the device cannot be opened, so no id is read.
        if (!hasPermission(device)) return null
        for (configurationIndex in 0 until device.configurationCount) {
            val configuration = device.getConfiguration(configurationIndex)
            for (interfaceIndex in 0 until configuration.interfaceCount) {
                val usbInterface = configuration.getInterface(interfaceIndex)
                // Interface class 7 is the USB printer class.
                if (usbInterface.interfaceClass != 7) continue
                val hasBulkOut = (0 until usbInterface.endpointCount)
                    .map(usbInterface::getEndpoint)
                    .any { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT }
                // Printer interfaces without a bulk OUT endpoint are skipped, matching the
                // writable-interface filter used for listing.
                if (!hasBulkOut) continue
                // The first qualifying interface decides the result; if its read fails, later
                // interfaces are not tried.
                return try {
                    val connection = openDevice(device) ?: return null
                    try {
                        // The request index packs the interface number into the high byte and the
                        // alternate setting into the low byte; interface 1, alternate 2 gives
                        // 0x0102, which is 258.
                        val value = usbInterface.id shl 8 or usbInterface.alternateSetting
                        val lengthBuffer = ByteArray(2)
                        // The first transfer fetches only the two-byte big-endian length, which
                        // counts those two bytes as well.
                        val headerLength = query(connection, configurationIndex, value, lengthBuffer)
                        if (headerLength != 2) return null
                        // Bytes 0x00 and 0x2A give a length of 42, so 42 bytes are requested next
                        // and up to 40 of them are id text.
                        val length = ((lengthBuffer[0].toInt() and 0xFF) shl 8) or
                            (lengthBuffer[1].toInt() and 0xFF)
                        // A length of 2 or less leaves no room for an id.
                        if (length <= 2) return null
                        val data = ByteArray(length)
                        val actual = query(connection, configurationIndex, value, data)
                        // The length is parsed again from the full reply, and only if the transfer
                        // returned between 2 and the requested number of bytes; a negative or
                        // short result gives 0 and so a null id.
                        val payloadLength = if (actual >= 2 && actual <= length) {
                            ((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)
                        } else {
                            0
                        }
                        // The text runs from byte 2 up to the stated length and must fit in the
                        // bytes actually received; trailing NUL padding is trimmed.
                        val result = if (payloadLength > 2 && payloadLength <= actual) {
                            String(data.copyOfRange(2, payloadLength), Charsets.US_ASCII)
                                .trimEnd('\u0000')
                        } else {
                            null
                        }
                        CoreLogger.i("UsbPrinterIdentity", "USB标准身份 device=${device.deviceName} deviceId=$result")
                        result
                    } finally {
                        // The connection is closed on every path out of the read, including early
                        // null returns.
                        connection.close()
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    CoreLogger.e("UsbPrinterIdentity", "USB标准身份读取失败 device=$device", e)
                    null
                }
            }
        }
        return null
    }

    /**
     * Class-specific, interface-targeted, device-to-host control request 0 with a one-second
     * timeout; controlTransfer returns the byte count received, or a negative value on failure.
     */
    private fun query(
        connection: UsbDeviceConnection,
        configurationIndex: Int,
        interfaceValue: Int,
        buffer: ByteArray
    ): Int = connection.controlTransfer(0xA1, 0, configurationIndex, interfaceValue, buffer, buffer.size, 1_000)
}

/** The sn of the master this device's ready role follows; null while no master is selected. */
internal fun OrderSyncTaskService.currentConnectedMasterSn(): String? =
    syncManager?.latestRoleDecision?.takeIf { it.ready }?.selectedMasterPeer?.profile?.sn
