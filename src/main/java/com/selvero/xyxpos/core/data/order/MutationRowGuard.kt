/*
 * Holds a query string paired with nullable before and after text values.
 */
package com.selvero.xyxpos.core.data.order

data class MutationRowGuard(
    val query: String,
    val before: String?,
    val after: String?
)
