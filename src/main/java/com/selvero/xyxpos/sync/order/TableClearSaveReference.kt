/*
 * Wraps the reference to TableClearSettingsSync::save as a FunctionAdapter, so separate instances
 * compare equal and share a hash.
 */
package com.selvero.xyxpos.sync.order

import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

/** Adapter whose identity is the reference to [TableClearSettingsSync.save]. */
internal class TableClearSaveReference : FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = TableClearSettingsSync::save

    override fun equals(other: Any?): Boolean {
        if (other is TableClearSaveReference) {
            // Each call creates a new reference, so the result depends on how function references
            // are compared, not on whether the two adapters are the same object.
            return getFunctionDelegate() == other.getFunctionDelegate()
        }
        return false
    }

    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
