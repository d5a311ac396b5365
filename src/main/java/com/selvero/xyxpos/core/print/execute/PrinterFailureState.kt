/*
 * Records why a printer failed, the exception, and an optional retry time.
 */
package com.selvero.xyxpos.core.print.execute

internal data class PrinterFailureState(
    val reason: String,
    val retryAtElapsedMillis: Long?,
    val failure: Throwable,
)
