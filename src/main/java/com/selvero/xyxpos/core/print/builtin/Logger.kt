package com.selvero.xyxpos.core.print.builtin

import com.selvero.xyxpos.core.print.execute.PrinterWriteDeadline
import com.selvero.xyxpos.core.print.execute.SerialPrinterIo
import java.io.FileDescriptor

/**
 * The built-in printer's serial link as the vendor printer manager drives it.
 */
object Logger {
    /**
     * [tag] holds the job's [PrinterWriteDeadline]; [printer] the opened serial descriptor, set by
     * the manager on connect. Kind 26 is the built-in printer link.
     */
    class Builder(
        @JvmField var tag: Any?,
        @Suppress("unused") private val kind: Int,
    ) {
        @JvmField
        var printer: Any? = null

        /** Writes the first [length] bytes within the job's deadline. */
        fun write(bytes: ByteArray, length: Int) {
            val descriptor = printer as? FileDescriptor ?: throw IllegalStateException("内置打印机未连接")
            SerialPrinterIo.write(descriptor, bytes, length, tag as PrinterWriteDeadline)
        }
    }
}
