/*
 * Draws the body of the seat picker: a horizontal strip of area filter chips, then either a
 * no-desks message or a fixed-column grid of desk tiles sized to a given number of rows. Chip and
 * tile content come from lambdas cached in the slot table and rebuilt only when their captured
 * inputs change. The chip content captures deskMap, desks, busy and areaState; the grid content
 * captures deskList, busy and selectedState. Spacing and tile height are computed once at the top
 * and shared by the strip and the grid.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpKt
import androidx.core.view.WindowInsetsControllerCompat
import com.selvero.xyxpos.core.ui.Impl23
import androidx.room.util.TableInfoKt
import com.selvero.xyxpos.core.diningqueue.DiningQueueDesk
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.image.CoreRemoteImageLambda2
import com.selvero.xyxpos.core.ui.widght.CoreManagedTextFieldsLambda3
import com.selvero.xyxpos.ordersystem.advertisement.R

class DiningQueueSeatAreaLambda(
    val desks: List<DiningQueueDesk>,
    val areaState: MutableState<Long?>,
    val busy: Boolean,
    val deskMap: Map<Long, List<DiningQueueDesk>>,
    val deskList: List<DiningQueueDesk>,
    val columns: Int,
    val rows: Int,
    val selectedState: MutableState<Long?>
) : (ColumnScope, Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(
        scope: ColumnScope,
        composer: Composer,
        changed: Int
    ) {
        val impl = composer as ComposerImpl
        if (impl.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            // density holds the tile height returned by diningQueueDeskTileHeight and feeds the
            // grid height below; defaultPaddingValue is the gap between grid rows and columns.
            val density = diningQueueDeskTileHeight(true, false, impl, 2)
            val defaultPaddingValue = sdpAtLeast(8.0f, 20, impl)
            val tileBackground = Arrangement.spacedBy_0680j_4(sdpAtLeast(6.0f, 14, impl))
            // The non-short-circuit or makes every changed call run each time, so each one always
            // consumes its own slot; short-circuiting would shift the slots read by the calls
            // after it.
            val areaChanged = impl.changedInstance(desks) or
                impl.changed(areaState) or
                impl.changed(busy) or
                impl.changedInstance(deskMap)
            var areaContent = impl.rememberedValue()
            val empty = Composer.Companion.Empty
            // The chip-strip content is rebuilt only on first composition or when one of the four
            // captured inputs changed; otherwise the cached instance is passed to LazyRow.
            if (areaChanged || areaContent === empty) {
                areaContent = CoreManagedTextFieldsLambda3(deskMap, desks, busy, areaState, 1)
                impl.updateRememberedValue(areaContent)
            }
            DpKt.LazyRow(
                null,
                null,
                null,
                tileBackground,
                null,
                null,
                false,
                null,
                areaContent as (LazyListScope) -> Unit,
                impl,
                0,
                495
            )
            val companion = Modifier.Companion
            // An empty deskList shows only the message; the chip strip above is still drawn.
            if (deskList.isEmpty()) {
                impl.startReplaceGroup(-273273714)
                QueueText(
                    Impl23.stringResource(R.string.queue_no_desks, impl),
                    OffsetKt.`padding_VpY3zN4$default`(companion, 0.0f, sdp(32, impl), 1),
                    QueueMuted,
                    ssp(23, impl),
                    0L,
                    null,
                    0,
                    0,
                    0,
                    null,
                    impl,
                    384,
                    1008
                )
                impl.endReplaceGroup()
            } else {
                impl.startReplaceGroup(118616984)
                // A fixed column count means each tile's width is the grid width, less the gaps,
                // divided by columns.
                val cellWidth = GridCells.Fixed(columns)
                // Top padding sdp(34) separates the grid from the chips. The height applied next
                // adds up the rows: for rows = 3 it is three tile heights plus two gaps plus
                // sdp(1), so exactly three rows fit.
                val gridModifier = OffsetKt.`padding_qDBjuR0$default`(
                    SizeKt.fillMaxWidth(companion, 1.0f),
                    0.0f,
                    sdp(34, impl),
                    0.0f,
                    0.0f,
                    13
                )
                // Grid is sized to show exactly `rows` rows of tiles
                val modifier6 = SizeKt.height_3ABfNKs(
                    gridModifier,
                    sdp(1, impl) + ((rows - 1) * defaultPaddingValue + density * rows)
                )
                val horizontalArrangement = Arrangement.spacedBy_0680j_4(defaultPaddingValue)
                val horizontalArrangement2 = Arrangement.spacedBy_0680j_4(defaultPaddingValue)
                // As above, each changed call runs every time; the grid content is keyed only on
                // deskList, selectedState and busy, not on deskMap.
                val gridChanged = impl.changedInstance(deskList) or
                    impl.changed(selectedState) or
                    impl.changed(busy)
                var gridContent = impl.rememberedValue()
                if (gridChanged || gridContent === empty) {
                    gridContent = CoreRemoteImageLambda2(deskList, busy, selectedState, 1)
                    impl.updateRememberedValue(gridContent)
                }
                // Both arrangement arguments use the same gap, so row and column spacing match.
                TableInfoKt.LazyVerticalGrid(
                    cellWidth,
                    modifier6,
                    null,
                    null,
                    horizontalArrangement2,
                    horizontalArrangement,
                    null,
                    false,
                    null,
                    gridContent as (LazyGridScope) -> Unit,
                    impl,
                    0,
                    924
                )
                impl.endReplaceGroup()
            }
        } else {
            impl.skipToGroupEnd()
        }
    }

}
