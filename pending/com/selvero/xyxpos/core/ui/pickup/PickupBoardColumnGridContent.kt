/*
 * Lays out one page of pickup order numbers as a grid inside a constraints-aware box. It works out
 * how many card rows fit in the height it is given, splits the orders into pages of rows times
 * pageSize, and wraps currentPage onto one of those pages. It then builds an outer column holding
 * a row of pageSize cells, each a vertical stack of PickupBoardNumber cards, and adds a page
 * indicator below unless compact. Every layout node goes through the same steps in order: start a
 * reusable node, create or reuse it, set measure policy, locals, key hash and modifier, emit
 * children, end the node.
 */
package com.selvero.xyxpos.core.ui.pickup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScopeImpl
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.internal.throwIllegalArgumentException
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.core.view.WindowCompat

import com.selvero.xyxpos.core.pickup.PickupOrder
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.ordersystem.advertisement.R

import kotlin.math.floor

/**
 * Content lambda invoked with the box scope; all layout inputs are captured as constructor fields,
 * so a new instance carries each new set of orders or paging state.
 */
class PickupBoardColumnGridContent(
    val compact: Boolean,
    val scale: Float,
    val gap: Float,
    val numberCardHeight: Float,
    val highlightReady: Boolean,
    val pageSize: Int,
    val orders: List<PickupOrder>,
    val currentPage: Long,
    val darkFixed: Boolean,
    val textColor: Long,
) : Function3<BoxWithConstraintsScopeImpl, ComposerImpl, Int, Unit> {

    override fun invoke(scope: BoxWithConstraintsScopeImpl, composer: ComposerImpl, changed: Int) {
        var dirty = changed
        // When the caller has not already reported whether the scope changed, the composer
        // compares it itself and records 4 for changed or 2 for unchanged.
        if ((dirty and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // The body runs unless the masked flags equal 18, meaning the scope bits report unchanged
        // (2), bit 16 is set and bit 0 is clear; otherwise the earlier output is kept via
        // skipToGroupEnd.
        if (composer.shouldExecute((dirty and 0x13) != 18, dirty and 1)) {
            // Height left for the number cards below the column header
            val headerHeight = sdp(if (compact) 0 else 52, composer) * scale
            val availableHeight = scope.maxHeight - headerHeight
            // Each card occupies numberCardHeight including its gap, and the last card needs no
            // trailing gap, hence adding one gap back: 500 available, gap 10, card 85 gives
            // floor(510 / 85) = 6 rows.
            val fittingRows = floor(((availableHeight + gap) / numberCardHeight).toDouble()).toInt()
            // At least 1 row even when the height is negative or too small; at most 4 in compact
            // highlight mode, 6 otherwise in compact mode and 9 in the standard layout.
            val rowsPerColumn = fittingRows.coerceIn(1, if (compact) (if (highlightReady) 4 else 6) else 9)
            // pageSize must be positive, since a zero here makes the division on the next line
            // throw.
            val ordersPerPage = rowsPerColumn * pageSize
            // Ceiling division: 13 orders at 12 per page gives 2 pages.
            var pageCount = (orders.size + ordersPerPage - 1) / ordersPerPage
            // No orders yields 0 pages; forcing 1 keeps the modulo below valid and the label reads
            // 1 / 1.
            if (pageCount < 1) {
                pageCount = 1
            }
            // currentPage may keep counting up; the remainder maps it onto an existing page, so 5
            // with 2 pages shows index 1.
            val pageIndex = (currentPage % pageCount.toLong()).toInt()

            // Outer column fills the box and stacks the grid row above the optional page
            // indicator.
            val columnPolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
            val columnKeyHash = composer.compoundKeyHash
            val columnLocals = composer.currentCompositionLocalScope()
            val columnModifier = composer.materializeModifier(Modifier.fillMaxSize())
            val constructor = ComposeUiNode.Constructor
            // A node is created on first composition and reused on recomposition, so the setters
            // below apply to whichever node is current.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
            Updater<ComposeUiNode>(composer).set(columnPolicy, setMeasurePolicy)
            val setCompositionLocals = ComposeUiNode.SetResolvedCompositionLocals
            Updater<ComposeUiNode>(composer).set(columnLocals, setCompositionLocals)
            val setKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is remembered in the slot table and pushed to the node only when
            // inserting or when it differs.
            if (composer.inserting || composer.rememberedValue() != columnKeyHash) {
                composer.updateRememberedValue(columnKeyHash)
                composer.apply(columnKeyHash, setKeyHash)
            }
            val setModifier = ComposeUiNode.SetModifier
            Updater<ComposeUiNode>(composer).set(columnModifier, setModifier)

            // Same check as Modifier.weight performs
            val weightIsPositive = 1.0f > 0.0
            if (!weightIsPositive) {
                throwIllegalArgumentException("invalid weight; must be greater than zero")
            }
            // Weight 1 with fill lets the grid row take all height the indicator leaves; the 60
            // and 10 side paddings apply only in the standard layout, neither compact nor
            // darkFixed.
            val rowModifier = LayoutWeightElement(1.0f, true).fillMaxWidth(1.0f).padding(
                start = sdp(if (!compact && !darkFixed) 60 else 0, composer),
                end = sdp(if (!compact && !darkFixed) 10 else 0, composer),
            )
            // Spacing between columns: darkFixed wins with 24, then compact with 28, else 260.
            val rowPolicy = rowMeasurePolicy(
                Arrangement.spacedBy(sdp(if (darkFixed) 24 else if (compact) 28 else 260, composer)),
                Alignment.Top,
                composer,
                0,
            )
            val rowKeyHash = composer.compoundKeyHash
            val rowLocals = composer.currentCompositionLocalScope()
            val rowMaterialized = composer.materializeModifier(rowModifier)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            Updater<ComposeUiNode>(composer).set(rowPolicy, setMeasurePolicy)
            Updater<ComposeUiNode>(composer).set(rowLocals, setCompositionLocals)
            if (composer.inserting || composer.rememberedValue() != rowKeyHash) {
                composer.updateRememberedValue(rowKeyHash)
                composer.apply(rowKeyHash, setKeyHash)
            }
            Updater<ComposeUiNode>(composer).set(rowMaterialized, setModifier)
            composer.startReplaceGroup(588236959)
            // One cell column per page column, pageSize in all.
            for (column in 0 until pageSize) {
                val cellModifier: Modifier
                // Standard layout gives each column a fixed 245 width; compact or darkFixed
                // layouts share the row width equally by weight.
                if (!compact && !darkFixed) {
                    composer.startReplaceGroup(222651468)
                    cellModifier = Modifier.width(sdp(245, composer))
                    composer.endReplaceGroup()
                } else {
                    // An empty group keeps group structure matching whichever branch ran before.
                    composer.startReplaceGroup(222650662)
                    composer.endReplaceGroup()
                    if (!weightIsPositive) {
                        throwIllegalArgumentException("invalid weight; must be greater than zero")
                    }
                    cellModifier = LayoutWeightElement(1.0f, true)
                }
                // Cards are drawn at numberCardHeight minus gap and spaced by gap, so each row
                // uses exactly numberCardHeight, the unit the row count was derived from.
                val cellPolicy = columnMeasurePolicy(Arrangement.spacedBy(gap), Alignment.Start, composer, 0)
                val cellKeyHash = composer.compoundKeyHash
                val cellLocals = composer.currentCompositionLocalScope()
                val cellMaterialized = composer.materializeModifier(cellModifier)
                val cellConstructor = ComposeUiNode.Constructor
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(cellConstructor)
                } else {
                    composer.useNode()
                }
                Updater<ComposeUiNode>(composer).set(cellPolicy, ComposeUiNode.SetMeasurePolicy)
                Updater<ComposeUiNode>(composer).set(cellLocals, ComposeUiNode.SetResolvedCompositionLocals)
                val cellSetKeyHash = ComposeUiNode.SetCompositeKeyHash
                if (composer.inserting || composer.rememberedValue() != cellKeyHash) {
                    composer.updateRememberedValue(cellKeyHash)
                    composer.apply(cellKeyHash, cellSetKeyHash)
                }
                Updater<ComposeUiNode>(composer).set(cellMaterialized, ComposeUiNode.SetModifier)
                composer.startReplaceGroup(-789340050)
                // Slot index example with pageSize 3 and 4 rows (12 per page), page 1, row 2,
                // column 1: compact gives 12 + 2*3 + 1 = 19, otherwise 12 + 1*4 + 2 = 18.
                for (row in 0 until rowsPerColumn) {
                    // Compact mode fills the page row by row, otherwise column by column
                    val order = orders.getOrNull(
                        pageIndex * ordersPerPage +
                            if (compact) row * pageSize + column else column * rowsPerColumn + row
                    )
                    // Slots past the end of the list emit nothing, so the last page may show
                    // partly empty columns.
                    if (order != null) {
                        composer.startReplaceGroup(-825598784)
                        // Keying the movable group by orderId lets a card's composition state move
                        // with its order when positions shift between pages or refreshes.
                        composer.startMovableGroup(943332326, order.orderId)
                        PickupBoardNumber(
                            order,
                            highlightReady,
                            compact,
                            textColor,
                            Modifier.height(numberCardHeight - gap),
                            composer,
                            0,
                        )
                        composer.endMovableGroup()
                        composer.endReplaceGroup()
                    } else {
                        // Empty group for missing orders keeps group balance with the filled
                        // branch.
                        composer.startReplaceGroup(-821311360)
                        composer.endReplaceGroup()
                    }
                }
                composer.endReplaceGroup()
                // Closes this cell column; the row node closes after all columns.
                composer.endNode()
            }
            composer.endReplaceGroup()
            composer.endNode()
            // The page indicator appears only outside compact mode.
            if (!compact) {
                composer.startReplaceGroup(1793636811)
                val indicatorModifier = Modifier.fillMaxWidth(1.0f).padding(top = sdp(4, composer))
                // Arrow and label are centred horizontally and vertically in a full-width row.
                val indicatorPolicy = rowMeasurePolicy(Arrangement.Center, Alignment.CenterVertically, composer, 54)
                val indicatorKeyHash = composer.compoundKeyHash
                val indicatorLocals = composer.currentCompositionLocalScope()
                val indicatorMaterialized = composer.materializeModifier(indicatorModifier)
                val indicatorConstructor = ComposeUiNode.Constructor
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(indicatorConstructor)
                } else {
                    composer.useNode()
                }
                Updater<ComposeUiNode>(composer).set(indicatorPolicy, ComposeUiNode.SetMeasurePolicy)
                Updater<ComposeUiNode>(composer).set(indicatorLocals, ComposeUiNode.SetResolvedCompositionLocals)
                val indicatorSetKeyHash = ComposeUiNode.SetCompositeKeyHash
                if (composer.inserting || composer.rememberedValue() != indicatorKeyHash) {
                    composer.updateRememberedValue(indicatorKeyHash)
                    composer.apply(indicatorKeyHash, indicatorSetKeyHash)
                }
                Updater<ComposeUiNode>(composer).set(indicatorMaterialized, ComposeUiNode.SetModifier)
                // Arrow drawable tinted with textColor and rotated -45 degrees, with no content
                // description.
                Icon(
                    WindowCompat.painterResource(R.drawable.pickup_page_arrow, composer, 0),
                    null,
                    Modifier.size(sdp(40, composer)).rotate(-45.0f),
                    textColor,
                    composer,
                    48,
                )
                Spacer(composer, Modifier.width(sdp(10, composer)))
                // Page numbers shown to the user are 1-based: index 0 of 2 pages reads 1 / 2.
                val pageLabel = "${pageIndex + 1} / $pageCount"
                val fontSize = ssp(40, composer)
                val lineHeight = ssp(48, composer)
                Text(
                    pageLabel, null, textColor, fontSize, null, PickupNumberFont, 0L, null, lineHeight, 0,
                    false, 0, 0, null, composer, 1572864, 0, 129970,
                )
                // Closes the indicator row before its group ends.
                composer.endNode()
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-231377230)
                composer.endReplaceGroup()
            }
            // Closes the outer column opened first, balancing the first startReusableNode.
            composer.endNode()
        } else {
            composer.skipToGroupEnd()
        }
    }
}
