package com.selvero.xyxpos.core.print.execute

import android.content.Context
import android.hardware.usb.UsbDevice
import android.os.Handler
import android.os.SystemClock
import com.printer.sdk.BasePrinterPort
import com.printer.sdk.serial.SerialPort
import com.printer.sdk.usb.USBPort
import com.printer.sdk.utils.XLog

/**
 * The label-printer instance of the printer SDK: one shared port ([Companion.myPrinterPort]) and
 * the printer using it ([Companion.mPrinter]).
 */
class Duration {
    /** A printer on the shared port; [kind] 1 is a network, Bluetooth or serial printer, 2 USB. */
    class Companion(@Suppress("unused") val kind: Int) {
        /** Opens the shared port; throws when it cannot be opened. */
        fun connect() {
            check(openConnection()) { "SPRT 标签打印机连接失败" }
        }

        /** Sends all bytes; throws unless every byte was written. */
        fun write(bytes: ByteArray) {
            val written = sendBytesData(bytes)
            check(written == bytes.size) { "SPRT 标签打印数据写入失败: $written/${bytes.size}" }
        }

        fun closeConnection() {
            myPrinterPort?.close()
        }

        companion object {
            @Volatile
            @JvmStatic
            var mPrinter: Duration.Companion? = null

            @Volatile
            @JvmStatic
            var myPrinterPort: BasePrinterPort? = null

            /** A USB printer on a new port for [device]. */
            @JvmStatic
            fun getPrinterInstance(context: Context, device: UsbDevice, handler: Handler): Duration.Companion {
                myPrinterPort = USBPort(context, device, handler)
                return Duration.Companion(2).also { mPrinter = it }
            }

            @JvmStatic
            fun openConnection(): Boolean = myPrinterPort?.open() ?: false

            /** Closes the shared port, whichever printer uses it. */
            fun closeConnection() {
                myPrinterPort?.close()
            }

            /**
             * Serial ports get 512-byte packets 20 ms apart, USB ports 16 KiB packets 5 ms apart,
             * others one write. Returns the count written, -1 without a port, -2 for no data, -3
             * for a failed write.
             */
            @JvmStatic
            fun sendBytesData(bytes: ByteArray?): Int {
                val port = myPrinterPort
                if (port == null) {
                    XLog.e("PrinterInstance", "sendBytesData failed: no port")
                    return -1
                }
                if (bytes == null || bytes.isEmpty()) return -2
                val packetSize = when (port) {
                    is SerialPort -> 512
                    is USBPort -> 16384
                    else -> bytes.size
                }
                val pauseMillis = if (port is SerialPort) 20L else 5L
                var offset = 0
                while (offset < bytes.size) {
                    val end = minOf(offset + packetSize, bytes.size)
                    if (port.write(bytes.copyOfRange(offset, end)) < 0) {
                        XLog.e("PrinterInstance", "sendBytesData failed at $offset/${bytes.size}")
                        return -3
                    }
                    offset = end
                    if (offset < bytes.size) SystemClock.sleep(pauseMillis)
                }
                XLog.d("PrinterInstance", "sendBytesData success")
                return bytes.size
            }
        }
    }
}
