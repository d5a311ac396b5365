/*
 * Holds the set of selected area ids, empty by default.
 */
package com.selvero.xyxpos.core.data.desk

data class TableDisplayAreaSettings(
    val selectedAreaIds: Set<Long> = emptySet(),
)
