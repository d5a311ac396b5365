/*
 * Holds an untyped receipt and an optional exception, both nullable.
 */
package com.selvero.xyxpos.core.data.goods

internal data class InventoryLanAttempt(
    val receipt: Any?,
    val failure: Exception?
)
