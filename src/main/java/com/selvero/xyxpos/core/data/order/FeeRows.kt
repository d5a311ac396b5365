/*
 * Holds fee rows plus a flag that says whether the list is complete.
 */
package com.selvero.xyxpos.core.data.order

data class FeeRows<T>(val rows: List<T>, val complete: Boolean)
