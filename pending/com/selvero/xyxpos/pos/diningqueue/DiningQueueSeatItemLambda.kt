/*
 * Supplies per-item content for the seat picker's lazy lists. Kind 0 draws one area filter chip
 * from a map entry in a lazy row; any other kind draws one desk tile in a lazy grid. Both branches
 * fold the item scope and index into a dirty mask, skip when nothing changed, and cast
 * items[index] to the expected type. Each item gets a click handler cached in the slot table and
 * rebuilt only when its inputs change. busy disables every item, and selectionState holds the
 * selected area id or desk id.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.foundation.lazy.grid.LazyGridItemScopeImpl
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.diningqueue.DiningQueueDesk
import com.selvero.xyxpos.setting.SettingRowsLambda
import kotlin.jvm.internal.Lambda

/**
 * Item content for the seat dialog lists: kind 0 renders an area filter chip
 * for an (area id, desks) entry, any other kind renders a desk tile.
 */
class DiningQueueSeatItemLambda(
    val items: List<*>,
    val busy: Boolean,
    val selectionState: MutableState<*>,
    val kind: Int
) : Lambda<Unit>(4), (Any?, Int, Composer, Int) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(
        scope: Any?,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        when (kind) {
            0 -> {
                val itemScope = scope as LazyItemScopeImpl
                val impl = composer as ComposerImpl
                // If bits 6 are unset the caller did not report the scope's status, so it is
                // compared here (4 changed, 2 same); the index is handled the same way with 32 or
                // 16.
                var dirty = if ((changed and 6) == 0) {
                    (if (impl.changed(itemScope)) 4 else 2) or changed
                } else {
                    changed
                }
                if ((changed and 0x30) == 0) {
                    dirty = dirty or (if (impl.changed(index)) 32 else 16)
                }
                // The body is skipped only when both scope and index are known unchanged and the
                // composer allows it.
                if (impl.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
                    val entry = items[index] as Map.Entry<*, *>
                    impl.startReplaceGroup(1409168840)
                    val areaId = entry.key as Long?
                    val areaDesks = entry.value as List<*>
                    // The area name comes from the entry's first desk; a blank name is shown as a
                    // dash instead.
                    var areaName = (areaDesks.first() as DiningQueueDesk).areaName
                    if (areaName.isBlank()) {
                        areaName = "\u2014"
                    }
                    val count = areaDesks.size
                    // The chip is selected when the entry key equals the stored id, and a null key
                    // matches an empty selection, so with nothing chosen a null-keyed entry reads
                    // as selected.
                    val selected = areaId == (selectionState.value as Long?)
                    val enabled = !busy
                    // or, not ||, so both changed calls always run and keep their slots aligned.
                    val invalid = impl.changed(selectionState) or impl.changed(areaId)
                    var onClick = impl.rememberedValue()
                    if (invalid || onClick === Composer.Companion.Empty) {
                        onClick = SettingRowsLambda(areaId, 5, selectionState)
                        impl.updateRememberedValue(onClick)
                    }
                    QueueSeatAreaFilter(
                        areaName, count, selected, enabled, onClick as () -> Unit, impl, 0
                    )
                    impl.endReplaceGroup()
                } else {
                    impl.skipToGroupEnd()
                }
            }
            else -> {
                val itemScope = scope as LazyGridItemScopeImpl
                val impl = composer as ComposerImpl
                // Same dirty-mask building as the chip branch, applied to the grid item scope.
                var dirty = if ((changed and 6) == 0) {
                    (if (impl.changed(itemScope)) 4 else 2) or changed
                } else {
                    changed
                }
                if ((changed and 0x30) == 0) {
                    dirty = dirty or (if (impl.changed(index)) 32 else 16)
                }
                if (impl.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
                    val desk = items[index] as DiningQueueDesk
                    impl.startReplaceGroup(-1898067842)
                    val modifier = SizeKt.fillMaxWidth(Modifier.Companion, 1.0f)
                    val deskId = desk.id
                    val selectedId = selectionState.value as Long?
                    val selected = selectedId != null && deskId == selectedId
                    val enabled = !busy
                    // The handler is rebuilt when the state holder or the desk instance changes.
                    val invalid = impl.changed(selectionState) or impl.changedInstance(desk)
                    var onClick = impl.rememberedValue()
                    if (invalid || onClick === Composer.Companion.Empty) {
                        onClick = SettingRowsLambda(desk, 6, selectionState)
                        impl.updateRememberedValue(onClick)
                    }
                    DiningQueueDeskTile(
                        desk, modifier, onClick as () -> Unit, selected, enabled, false, impl, 48, 32
                    )
                    impl.endReplaceGroup()
                } else {
                    impl.skipToGroupEnd()
                }
            }
        }
    }

}
