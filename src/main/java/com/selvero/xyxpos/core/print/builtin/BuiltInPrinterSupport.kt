/*
 * Writes raw bytes to the built-in printer through the vendor SDK's PrinterManager. Before
 * connecting, it requires one of the probe nodes and one of the printer nodes to exist. It sizes a
 * write deadline from the byte count at 115200 baud, then connects and sends. In every case it
 * closes and clears the manager's serial descriptor afterwards.
 */
package com.selvero.xyxpos.core.print.builtin


import com.selvero.xyxpos.core.print.execute.PrinterWriteDeadline
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.execute.SerialPrinterIo
import com.fenravel.smartpos.sdk.DeviceNative
import com.fenravel.smartpos.sdk.printer.PrinterManager

import java.io.File
import java.io.FileDescriptor

object BuiltInPrinterSupport {
    /**
     * Entries without a leading slash are relative paths, which File resolves against the process
     * working directory.
     */
    val probePortCandidates = listOf(
        "/dev/ttyS3",
        "/dev/ttyS9",
        "dev/ttyS3",
        "dev/ttyS9"
    )

    val printerPortCandidates = listOf(
        "/dev/printer",
        "dev/printer"
    )

    fun write(bytes: ByteArray) {
        // Both node checks throw IllegalStateException with the same message.
        check(probePortCandidates.any { File(it).exists() }) { "内置打印机节点不存在" }
        check(printerPortCandidates.any { File(it).exists() }) { "内置打印机节点不存在" }
        // The deadline passed into the manager's builder grows with the payload size.
        val budgetMs = SerialPrinterIo.printerWriteBudgetMillis(
            byteCount = bytes.size,
            baudRate = 115200
        )
        val printerManager = PrinterManager(Logger.Builder(PrinterWriteDeadline(budgetMs), 26))
        try {
            printerManager.connect()
            CoreLogger.i("BuiltInPrinterSupport", "内置打印机 SDK 连接成功")
            printerManager.sendCmd(bytes)
            CoreLogger.i("BuiltInPrinterSupport", "内置打印机 SDK 数据发送完成: bytes=${bytes.size}")
        } catch (e: Throwable) {
            // Any Throwable from connect or sendCmd, Errors included, is rethrown as
            // IllegalStateException with the original kept as cause; the finally block still runs
            // first.
            throw IllegalStateException("内置打印机 SDK 连接或发送失败", e)
        } finally {
            // Close the serial port descriptor held by the printer manager, ignoring failures.
            runCatching {
                val printerConfig = printerManager.mPrinter
                val descriptor = printerConfig.printer as FileDescriptor?
                if (descriptor != null) {
                    // The field is cleared before the native close, so later reads of it find null
                    // rather than a closed descriptor.
                    printerConfig.printer = null
                    DeviceNative.nativeSerialPortClose(descriptor)
                }
            }
        }
    }
}
