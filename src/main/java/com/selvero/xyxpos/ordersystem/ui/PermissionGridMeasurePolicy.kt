/*
 * Lays out children as a grid of equal cells. Width left after spacing is split evenly across the
 * columns. Every child is forced to that width and to the tallest intrinsic height among them.
 * Children then fill rows from the start edge, top to bottom.
 */
package com.selvero.xyxpos.ordersystem.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

/**
 * 纯布局测量策略，完全不碰业务数据。
 * 列宽按列数均分，行高取所有子项的最大固有高度。
 */
internal class PermissionGridMeasurePolicy(
    private val columns: Int,
    private val spacing: Dp
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // 列数至少为 1，避免除零
        val columnCount = columns.coerceAtLeast(1)
        val spacingPx = spacing.roundToPx()
        // Integer division drops the remainder: maxWidth 300, spacingPx 10 and 3 columns give
        // (300-20)/3 = 93, leaving 1px unused.
        val itemWidth = ((constraints.maxWidth - spacingPx * (columnCount - 1)) / columnCount).coerceAtLeast(0)
        // Taken before measuring so all cells share one height; an empty list gives 0.
        val itemHeight = measurables.maxOfOrNull { it.maxIntrinsicHeight(itemWidth) } ?: 0

        val placeables = measurables.map { measurable ->
            measurable.measure(
                Constraints.fixed(
                    width = itemWidth,
                    height = itemHeight
                )
            )
        }

        // Ceiling division: 7 children in 3 columns make 3 rows.
        val rowCount = (placeables.size + columnCount - 1) / columnCount
        val contentWidth = constraints.maxWidth
        // With no children rowCount is 0 and the spacing term stays non-negative; 3 rows of 40
        // with spacing 10 give 140 before clamping.
        val contentHeight = (itemHeight * rowCount + spacingPx * (rowCount - 1).coerceAtLeast(0))
            .coerceIn(constraints.minHeight, constraints.maxHeight)

        return layout(contentWidth, contentHeight) {
            placeables.forEachIndexed { index, placeable ->
                val column = index % columnCount
                // Index 4 in 3 columns lands at column 1, row 1, so x = itemWidth + spacingPx;
                // placeRelative mirrors x in right-to-left layouts.
                val row = index / columnCount
                val baseX = column * (itemWidth + spacingPx)
                val baseY = row * (itemHeight + spacingPx)
                placeable.placeRelative(
                    x = baseX,
                    y = baseY
                )
            }
        }
    }
}
