package com.elvishew.xlog

import android.util.Log
import com.elvishew.xlog.printer.Printer

/**
 * xLog's entry point (the library is not served; this is the first commit's own copy of it): the global
 * configuration and printer, and `tag` to build a logger on them. The project code the shrinker merged
 * into this class stands in `com.selvero.xyxpos.core.util.XLog`.
 */
class XLog {
    companion object {

        @JvmStatic
        fun getShortLevelName(level: Int): String {
            return when (level) {
                Log.VERBOSE -> "V"
                Log.DEBUG -> "D"
                Log.INFO -> "I"
                Log.WARN -> "W"
                Log.ERROR -> "E"
                else -> {
                    if (level < Log.VERBOSE) {
                        "V-" + (Log.VERBOSE - level)
                    } else {
                        "E+" + (level - Log.ERROR)
                    }
                }
            }
        }

        @JvmStatic
        fun tag(tag: String?): Logger.Builder {
            val builder = Logger.Builder()
            if (!sIsInitialized) {
                throw IllegalStateException("Do you forget to initialize XLog?")
            }
            builder.tag = tag
            builder.logConfiguration = sLogConfiguration
            builder.printer = sPrinter
            return builder
        }

        /**
         * The library's XLog.e(msg, tr): one error line, the message and then the throwable's stack
         * trace, through the global configuration and printer.
         */
        @JvmStatic
        fun e(msg: String?, tr: Throwable?) {
            tag(null).build().println(LogLevel.ERROR, (msg ?: "null") + "\n" + Log.getStackTraceString(tr))
        }

        /** Sets the configuration and printer every logger uses. */
        @JvmStatic
        fun init(logConfiguration: LogConfiguration, printer: Printer) {
            sLogConfiguration = logConfiguration
            sPrinter = printer
            sIsInitialized = true
        }

        @JvmField
        var sIsInitialized = false

        @JvmField
        var sLogConfiguration: LogConfiguration? = null

        @JvmField
        var sPrinter: Printer? = null
    }
}
