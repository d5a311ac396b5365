package com.selvero.xyxpos.core.data.order

import androidx.compose.runtime.MutableState

/**
 * Checked-change handlers, chosen by [id]; the one kind callers construct (3, the printer pick
 * dialog's KDS print action rows) adds [first] to the set held by [second] when checked and
 * removes it when unchecked.
 */
class MasterBusinessNetworkRequestExecuteLambda(
    private val first: Any?,
    private val id: Int,
    private val second: Any?,
) : (Boolean) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(checked: Boolean) {
        val selection = second as MutableState<Any?>
        val selected = selection.value as Set<*>
        selection.value = if (checked) selected + first else selected - first
    }
}
