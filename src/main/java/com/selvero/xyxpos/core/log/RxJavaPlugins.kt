package com.selvero.xyxpos.core.log

/**
 * Guard for diagnostic-only work (flow traces, distribution metrics): the block's failure is
 * logged under [label] and turned into null, so diagnostics never break the business path.
 */
object RxJavaPlugins {

    inline fun <T> diagnosticOrNull(label: String, block: () -> T): T? {
        return try {
            block()
        } catch (e: Exception) {
            CoreLogger.w("FlowTrace", "diagnostic failed $label: ${e.javaClass.simpleName} ${e.message.orEmpty()}")
            null
        }
    }
}
