/*
 * Writes ESC/POS byte payloads to receipt and label printers over built-in, TCP, Bluetooth, serial
 * or USB links. writeThroughCircuitBreaker is the guarded entry point: it consults
 * PrinterFailureCircuitBreaker.failureStates by device id, calls writeBytes, then resets the entry
 * or records a new failure. writeBytes sends label hardware to writeSprtLabelLocked under one
 * label lock and dispatches other hardware by connection type; the TCP, Bluetooth, serial and USB
 * branches open a connection per call and close it before returning. The companion holds the
 * shared locks, the native-library flag and the USB permission and device lookup helpers.
 * Bluetooth, USB and label paths need CoreDatabaseManager.applicationContext prepared first.
 */
package com.selvero.xyxpos.core.print.execute

import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.builtin.BuiltInPrinterSupport
import com.selvero.xyxpos.core.print.model.PrinterConnectionConfig
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterHardwareSpec
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.fenravel.smartpos.sdk.DeviceNative
import com.printer.sdk.bluetooth.BluetoothPort
import com.printer.sdk.serial.SerialPort
import com.printer.sdk.wifi.WiFiPort
import java.io.File
import java.io.FileDescriptor
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Holds no instance state; locks and the native-load flag live in the companion, so separate
 * executor instances still serialize on the same locks.
 */
internal class EscPosPrintExecutor {

    /** 仅小票机：发送钱箱脉冲，并按打印机失败熔断状态决定是否跳过。 */
    fun openCashDrawer(device: PrinterDeviceConfig) {
        // Any non-receipt hardware is rejected before the failure state is even consulted.
        val receipt = device.hardware as? PrinterHardwareSpec.Receipt
            ?: throw IllegalStateException("仅小票机支持打开钱箱")
        if (!receipt.supportsCashDrawer) {
            throw IllegalStateException("当前小票机未配置钱箱能力")
        }
        writeThroughCircuitBreaker(device, CASH_DRAWER_PULSE_BYTES) {
            if (device.hardware is PrinterHardwareSpec.Receipt) {
                // The one-second pause runs after a successful write and before the failure entry
                // is reset, so the caller returns no sooner than one second after the pulse is
                // sent.
                SystemClock.sleep(1000L)
            }
        }
    }

    /**
     * Writes [bytes] to [device] unless its failure state says to skip it; [afterWrite] runs once
     * the write completed, before the state is cleared. A failed write records the state: no retry
     * time for a refused connection, else a cooldown.
     */
    fun writeThroughCircuitBreaker(device: PrinterDeviceConfig, bytes: ByteArray, afterWrite: () -> Unit = {}) {
        val failureStates = PrinterFailureCircuitBreaker.failureStates
        // Entries are keyed by device.id, so two configs sharing an id share one failure state.
        val state = failureStates[device.id]
        if (state != null) {
            val retryAtElapsedMillis = state.retryAtElapsedMillis
            // A null retry time is recorded for refused connections; this method never removes
            // such an entry, so the device keeps being skipped until something else clears it.
            if (retryAtElapsedMillis == null) {
                val appContext = CoreDatabaseManager.applicationContext
                    ?: throw IllegalStateException("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
                throw UndeliverableException(
                    appContext.getString(R.string.core_printer_offline_skipped),
                    state.failure
                )
            }
            // The seconds in the message round up: 1 ms left gives (1 + 999) / 1000 = 1 s, and
            // 2,500 ms left gives 3 s.
            val remainingMillis = retryAtElapsedMillis - SystemClock.elapsedRealtime()
            if (remainingMillis > 0L) {
                throw UndeliverableException(
                    "打印机暂不可用，已跳过重复连接：${state.reason}，${(remainingMillis + 999L) / 1000L} 秒后可重试",
                    null
                )
            }
            // Once the cooldown has passed, the stale entry is dropped and the write is attempted
            // again.
            failureStates.remove(device.id)
        }
        // An empty payload still goes through the skip checks above, but nothing is written,
        // afterWrite does not run and reset is not called.
        if (bytes.isEmpty()) {
            return
        }
        try {
            writeBytes(device, bytes)
            afterWrite()
            // Reset happens only after afterWrite returns; if afterWrite throws, the catch below
            // records it like a failed write.
            PrinterFailureCircuitBreaker.reset(device.id)
        } catch (error: Throwable) {
            // A null or blank message becomes the generic reason stored in the state.
            val reason = error.message.orEmpty().ifBlank { "打印连接失败" }
            // Local links (built-in, serial, USB, unknown) cool down for 3 s and network or
            // Bluetooth links for 10 s.
            val cooldownMillis = when (device.connection) {
                PrinterConnectionConfig.BuiltIn,
                is PrinterConnectionConfig.Serial,
                is PrinterConnectionConfig.Usb,
                is PrinterConnectionConfig.Unknown -> 3_000L

                is PrinterConnectionConfig.Tcp,
                is PrinterConnectionConfig.Bluetooth -> 10_000L
            }
            // 原因链中有 ConnectException 时不设重试时间，否则在冷却时间后允许重试
            val refused = generateSequence(error) { it.cause }.any { it is ConnectException }
            // Example: a Bluetooth failure at elapsed time 50,000 ms gives retryAt 60,000 ms, and
            // calls before then are skipped with about 10 seconds shown.
            val retryAt = if (refused) null else SystemClock.elapsedRealtime() + cooldownMillis
            // Overwrites any earlier entry for this device with the newest failure.
            PrinterFailureCircuitBreaker.failureStates[device.id] = PrinterFailureState(reason, retryAt, error)
            // The original error reaches this caller; only later calls that hit the stored state
            // get UndeliverableException.
            throw error
        }
    }

    /**
     * 通过稳定连接配置（含串口 baudRate）向指定设备写入 ESC/POS 字节。
     * 连接、超时与锁在此内聚。
     */
    fun writeBytes(config: PrinterDeviceConfig, bytes: ByteArray) {
        val connection = config.connection
        // Label hardware takes the label path whatever its connection type, and one lock
        // serializes all label printers.
        if (config.hardware is PrinterHardwareSpec.Label) {
            synchronized(SPRT_LABEL_PRINT_LOCK) {
                writeSprtLabelLocked(connection, bytes)
            }
            return
        }
        when (connection) {
            PrinterConnectionConfig.BuiltIn -> {
                // Built-in writes are serialized; any failure is rethrown as IllegalStateException
                // with the original as cause, and a blank message becomes the unknown-error text.
                synchronized(BUILT_IN_PRINT_LOCK) {
                    runCatching {
                        BuiltInPrinterSupport.write(bytes)
                    }.onFailure { throwable ->
                        throw IllegalStateException(
                            "内置串口打印失败：${throwable.message.orEmpty().ifBlank { "未知错误" }}",
                            throwable
                        )
                    }
                }
            }

            is PrinterConnectionConfig.Tcp -> {
                val host = connection.host
                // A missing port falls back to 9100.
                val port = connection.port ?: 9100
                val socket = Socket()
                // use closes the socket even when connect or write throws; the connect timeout is
                // 1,500 ms.
                socket.use {
                    // The connect-and-write block runs through PrinterConnectionDeadline.run, with
                    // closing the socket as its first argument.
                    PrinterConnectionDeadline.run({ socket.close() }) {
                        socket.connect(InetSocketAddress(host, port), 1_500)
                        socket.getOutputStream().use { output ->
                            output.write(bytes)
                            output.flush()
                        }
                    }
                }
            }

            is PrinterConnectionConfig.Bluetooth -> {
                val appContext =
                    CoreDatabaseManager.applicationContext ?: throw IllegalStateException("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
                // The MAC address is preferred and rawIdentifier is the fallback; if both are
                // blank, resolveBluetoothDevice throws the empty-address error.
                val address = connection.macAddress.orEmpty().ifBlank { connection.rawIdentifier.orEmpty() }
                val device = resolveBluetoothDevice(appContext, address, "蓝牙打印机")
                // Opens an RFCOMM socket on the Serial Port Profile UUID from the companion.
                val socket = device.createRfcommSocketToServiceRecord(BLUETOOTH_SPP_UUID)
                try {
                    PrinterConnectionDeadline.run(socket::close) {
                        socket.connect()
                        socket.outputStream.use { output ->
                            output.write(bytes)
                            output.flush()
                        }
                    }
                } finally {
                    // The socket is closed in every case, and a close failure is swallowed so it
                    // cannot hide an error from connect or write.
                    runCatching { socket.close() }
                }
                return
            }

            is PrinterConnectionConfig.Serial -> {
                // Double-checked loading with the volatile flag loads the native library at most
                // once across threads; after a failed load the flag stays false, so the next
                // serial print tries again.
                if (fenraVelNativeLoaded.not()) {
                    synchronized(EscPosPrintExecutor::class.java) {
                        if (fenraVelNativeLoaded.not()) {
                            runCatching {
                                System.loadLibrary("fenravel-smartpos")
                            }.onSuccess {
                                fenraVelNativeLoaded = true
                            }.onFailure {
                                throw IllegalStateException("串口打印 native 库加载失败: " + it.message.orEmpty())
                            }
                        }
                    }
                }
                // Defaults are 115200 baud and the /dev/printer path, and a blank path counts as
                // missing.
                val baudRate = connection.baudRate ?: 115200
                val devicePath = connection.path.ifBlank { "/dev/printer" }
                var fd: FileDescriptor? = null
                // The write budget comes from payload size and baud rate, so a larger payload or
                // slower link gets more time.
                val writeBudget = PrinterWriteDeadline(
                    SerialPrinterIo.printerWriteBudgetMillis(
                        bytes.size,
                        baudRate
                    )
                )
                try {
                    // Only the default device path is probed first, and a negative probe result
                    // aborts before the port is opened.
                    if (devicePath == "/dev/printer") {
                        val probe = DeviceNative.nativePrinterProbe()
                        if (probe < 0) {
                            throw IllegalStateException("内置串口打印机探测失败")
                        }
                    }
                    fd = DeviceNative.nativeSerialPortOpen(devicePath, baudRate, 8, 1, 'N', 'S')
                    // A null descriptor aborts here; the finally block closes only a descriptor
                    // that was actually opened.
                    if (fd == null) {
                        throw IllegalStateException("串口打印机打开失败: $devicePath")
                    }
                    SerialPrinterIo.write(fd, bytes, bytes.size, writeBudget)
                    return
                } finally {
                    if (fd != null) {
                        runCatching { DeviceNative.nativeSerialPortClose(fd) }
                    }
                }
            }

            is PrinterConnectionConfig.Usb -> {
                val appContext =
                    CoreDatabaseManager.applicationContext ?: throw IllegalStateException("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
                val usbManager = appContext.getSystemService(Context.USB_SERVICE) as UsbManager
                // Matches the configured vendor and product ids, else falls back to any attached
                // device with a writable interface.
                val device = resolveUsbDevice(usbManager, connection)
                    ?: throw IllegalStateException("未找到可用 USB 打印机")
                // May block for up to 30 s waiting for the user's grant, and this happens before
                // the USB lock is taken.
                ensureUsbPermission(appContext, usbManager, device)
                val usbInterface = _Util.findWritableInterface(device)
                    ?: throw IllegalStateException("USB 打印机未找到打印接口")
                val endpoint = _Util.findWriteEndpoint(usbInterface)
                    ?: throw IllegalStateException("USB 打印机未找到写入端点")
                // The lock covers open, claim, write, release and close, so only one USB print
                // runs at a time across all USB printers.
                synchronized(USB_PRINT_LOCK) {
                    // The budget is computed with a fixed 115,200 rate, since this branch has no
                    // baud setting.
                    val writeBudget = PrinterWriteDeadline(
                        SerialPrinterIo.printerWriteBudgetMillis(
                            bytes.size,
                            115_200
                        )
                    )
                    val deviceConnection = usbManager.openDevice(device)
                        ?: throw IllegalStateException("USB 打印机打开失败")
                    try {
                        // Passing true forces the claim; a false result aborts before any data is
                        // sent.
                        if (deviceConnection.claimInterface(usbInterface, true).not()) {
                            throw IllegalStateException("USB 打印机接口占用失败")
                        }
                        // Chunks use the endpoint's max packet size; the first lambda
                        // bulk-transfers one slice of bytes at the given offset, length and
                        // timeout, and the second logs a warning for each retry attempt.
                        SerialPrinterIo.writeUsbPrinterPayload(
                            bytes,
                            endpoint.maxPacketSize,
                            writeBudget,
                            { offset, length, timeoutMillis ->
                                deviceConnection.bulkTransfer(
                                    endpoint,
                                    bytes,
                                    offset,
                                    length,
                                    timeoutMillis
                                )
                            },
                            { offset, chunkSize, attempt ->
                                CoreLogger.w(
                                    "EscPosPrintExecutor",
                                    "USB 打印重试 vendor=${device.vendorId} product=${device.productId} size=${bytes.size} offset=$offset chunk=$chunkSize attempt=$attempt"
                                )
                            }
                        )
                    } finally {
                        // A failed release is swallowed so that close still runs.
                        runCatching { deviceConnection.releaseInterface(usbInterface) }
                        deviceConnection.close()
                    }
                }
            }

            is PrinterConnectionConfig.Unknown -> {
                // Through writeThroughCircuitBreaker this error gets the 3 s local cooldown.
                throw IllegalStateException("未知打印连接类型：${connection.rawType}")
            }
        }
    }

    /** 标签打印机通道，调用方需持有 SPRT_LABEL_PRINT_LOCK。 */
    fun writeSprtLabelLocked(connection: PrinterConnectionConfig, bytes: ByteArray) {
        val appContext =
            CoreDatabaseManager.applicationContext
                ?: throw IllegalStateException("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
        // Printer and port callbacks are posted to the main thread's looper.
        val callbackHandler = Handler(Looper.getMainLooper())
        var createdNewPrinter = false
        val printer = when (connection) {
            // For labels, a built-in connection means the first attached USB device with a
            // writable interface, because no ids are passed.
            PrinterConnectionConfig.BuiltIn -> {
                val usbManager = appContext.getSystemService(Context.USB_SERVICE) as UsbManager
                val device = resolveUsbDevice(usbManager, null) ?: throw IllegalStateException("未找到可用 USB 标签打印机")
                ensureUsbPermission(appContext, usbManager, device)
                createdNewPrinter = true
                Duration.Companion.getPrinterInstance(appContext, device, callbackHandler)
            }

            is PrinterConnectionConfig.Usb -> {
                val usbManager = appContext.getSystemService(Context.USB_SERVICE) as UsbManager
                val device = resolveUsbDevice(usbManager, connection) ?: throw IllegalStateException("未找到指定 USB 标签打印机")
                ensureUsbPermission(appContext, usbManager, device)
                createdNewPrinter = true
                Duration.Companion.getPrinterInstance(appContext, device, callbackHandler)
            }

            is PrinterConnectionConfig.Tcp -> synchronized(Duration.Companion::class.java) {
                Duration.Companion.mPrinter ?: Duration.Companion(1).also { createdPrinter ->
                    Duration.Companion.myPrinterPort = WiFiPort().apply {
                        address = connection.host
                        port = connection.port ?: 9100
                        mHandler = callbackHandler
                        mState = 103
                    }
                    Duration.Companion.mPrinter = createdPrinter
                }
            }

            is PrinterConnectionConfig.Bluetooth -> {
                val address = connection.macAddress.orEmpty().ifBlank { connection.rawIdentifier.orEmpty() }
                val device = resolveBluetoothDevice(appContext, address, "蓝牙标签打印机")
                synchronized(Duration.Companion::class.java) {
                    // Same reuse rule as TCP: a BluetoothPort for this device is installed only
                    // when no printer instance exists.
                    Duration.Companion.mPrinter ?: Duration.Companion(1).also { createdPrinter ->
                        Duration.Companion.myPrinterPort = BluetoothPort(device, callbackHandler)
                        Duration.Companion.mPrinter = createdPrinter
                    }
                }
            }

            is PrinterConnectionConfig.Serial -> {
                // Uses the same defaults as the ESC/POS serial branch; a port-open failure is
                // wrapped with the device path and creates no printer.
                val devicePath = connection.path.ifBlank { "/dev/printer" }
                val serialDevice = File(devicePath)
                val baudRate = connection.baudRate ?: 115200
                synchronized(Duration.Companion::class.java) {
                    Duration.Companion.mPrinter ?: Duration.Companion(1).also { createdPrinter ->
                        try {
                            Duration.Companion.myPrinterPort = SerialPort(serialDevice, baudRate, callbackHandler)
                        } catch (error: Exception) {
                            throw IllegalStateException("串口标签打印机打开失败: $devicePath", error)
                        }
                        Duration.Companion.mPrinter = createdPrinter
                    }
                }
            }

            is PrinterConnectionConfig.Unknown -> {
                throw IllegalStateException("未知标签打印连接类型：${connection.rawType}")
            }
        }
        // Publishes the chosen instance globally, including the freshly created USB ones.
        Duration.Companion.mPrinter = printer
        try {
            val printTask: () -> Unit = {
                printer.connect()
                printer.write(bytes)
            }
            // Only TCP and Bluetooth run under PrinterConnectionDeadline with closeConnection as
            // the first argument; built-in, USB and serial run the task directly.
            if (connection !is PrinterConnectionConfig.Tcp && connection !is PrinterConnectionConfig.Bluetooth) {
                printTask()
            } else {
                PrinterConnectionDeadline.run({ printer.closeConnection() }, printTask)
            }
        } finally {
            // The connection is always closed, and the global is cleared only if it still holds
            // this instance, so the next call builds a new printer and port.
            runCatching { printer.closeConnection() }
            if (Duration.Companion.mPrinter === printer) {
                Duration.Companion.mPrinter = null
            }
        }
    }

    companion object {
        /**
         * Volatile so the unlocked first check in the serial branch sees a load completed on
         * another thread.
         */
        @Volatile
        var fenraVelNativeLoaded: Boolean = false

        /**
         * The standard Bluetooth Serial Port Profile UUID used for the RFCOMM socket.
         */
        val BLUETOOTH_SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        /**
         * Separate locks let built-in, USB, label and permission work serialize independently of
         * one another.
         */
        val BUILT_IN_PRINT_LOCK = Any()
        val USB_PRINT_LOCK = Any()
        val SPRT_LABEL_PRINT_LOCK = Any()
        val USB_PERMISSION_LOCK = Any()

        /** ESC p 指令：向钱箱引脚 0 发送开启脉冲。 */
        val CASH_DRAWER_PULSE_BYTES = byteArrayOf(27, 112, 0, 25, -6)

        /**
         * The unlocked check is the fast path; the re-check under the lock stops concurrent
         * callers from each requesting permission, so a second caller waits and then finds the
         * grant.
         */
        fun ensureUsbPermission(context: Context, manager: UsbManager, device: UsbDevice) {
            if (manager.hasPermission(device)) {
                return
            }
            synchronized(USB_PERMISSION_LOCK) {
                if (!manager.hasPermission(device)) {
                    requestUsbPermissionAndWait(context, manager, device)
                }
            }
        }

        /** 申请 USB 权限并阻塞等待授权结果（最多 30 秒）。 */
        fun requestUsbPermissionAndWait(context: Context, manager: UsbManager, device: UsbDevice) {
            // The receiver gets its own HandlerThread, so the broadcast can be delivered while
            // this thread is blocked in await, even when the caller is the main thread.
            val appContext = context.applicationContext
            val permissionResult = CountDownLatch(1)
            val thread = HandlerThread("usb-printer-permission")
            thread.start()
            val receiver = UsbPermissionReceiver(device, appContext, permissionResult)
            try {
                val filter = IntentFilter("com.selvero.xyxpos.core.print.USB_PERMISSION")
                val sdkInt = Build.VERSION.SDK_INT
                // API 33 and above require an export flag; the receiver is registered as not
                // exported.
                if (sdkInt >= 33) {
                    appContext.registerReceiver(
                        receiver,
                        filter,
                        null,
                        Handler(thread.looper),
                        Context.RECEIVER_NOT_EXPORTED
                    )
                } else {
                    appContext.registerReceiver(receiver, filter, null, Handler(thread.looper))
                }
                // FLAG_MUTABLE from API 31 lets the system add the device and grant extras to the
                // intent; FLAG_UPDATE_CURRENT with the device id as request code keeps one
                // PendingIntent per device.
                val flags = (if (sdkInt >= 31) PendingIntent.FLAG_MUTABLE else 0) or PendingIntent.FLAG_UPDATE_CURRENT
                val intent = Intent("com.selvero.xyxpos.core.print.USB_PERMISSION")
                    .setPackage(appContext.packageName)
                manager.requestPermission(
                    device,
                    PendingIntent.getBroadcast(appContext, device.deviceId, intent, flags)
                )
                CoreLogger.i(
                    "EscPosPrintExecutor",
                    "等待 USB 打印机授权 vendor=${device.vendorId} product=${device.productId}"
                )
                // The receiver counts the latch down on both grant and denial, so only a missing
                // answer within 30 s reaches this timeout.
                if (!permissionResult.await(30_000L, TimeUnit.MILLISECONDS)) {
                    throw IllegalStateException("USB 打印机授权超时")
                }
                // The latch carries no result, so hasPermission is checked again to tell a grant
                // from a denial.
                if (!manager.hasPermission(device)) {
                    throw IllegalStateException("USB 打印机授权被拒绝")
                }
            } finally {
                // Runs on success, timeout and denial alike, and a failed unregister is swallowed
                // so the thread still quits.
                runCatching { appContext.unregisterReceiver(receiver) }
                thread.quitSafely()
            }
        }

        /**
         * Checks run in order: connect permission, blank address, adapter present, adapter
         * enabled, address validity. Each failure is an IllegalStateException that names the
         * label.
         */
        fun resolveBluetoothDevice(context: Context, address: String, label: String): BluetoothDevice {
            if (!Okio.canConnectBluetooth(context)) {
                throw IllegalStateException("缺少蓝牙打印权限 BLUETOOTH_CONNECT")
            }
            if (address.isBlank()) {
                throw IllegalStateException("${label}地址为空")
            }
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
                ?: throw IllegalStateException("当前设备不支持蓝牙")
            if (!adapter.isEnabled) {
                throw IllegalStateException("蓝牙未开启，无法连接$label")
            }
            // getRemoteDevice rejects a malformed address, and that error is rethrown with the
            // label.
            return runCatching { adapter.getRemoteDevice(address) }.getOrElse { error ->
                throw IllegalStateException("${label}地址无效: ${error.message.orEmpty()}")
            }
        }

        /** 优先按 vendorId/productId 匹配，否则取第一个带可写接口的 USB 设备。 */
        fun resolveUsbDevice(manager: UsbManager, usb: PrinterConnectionConfig.Usb?): UsbDevice? {
            // A null device list is treated as empty, and the method then returns null.
            val devices: Collection<UsbDevice> = manager.deviceList?.values ?: emptyList()
            if (usb != null) {
                // Both ids must match; if none does, the fallback below may choose a different
                // printer. For example, config 1155/22339 with only a writable 1046/20497 attached
                // returns the 1046/20497 device.
                val matched = devices.firstOrNull { device ->
                    usb.vendorId == device.vendorId && usb.productId == device.productId
                }
                if (matched != null) {
                    return matched
                }
            }
            return devices.firstOrNull { device -> _Util.findWritableInterface(device) != null }
        }
    }
}
