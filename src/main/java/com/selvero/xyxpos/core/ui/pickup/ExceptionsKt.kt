/*
 * Arranges a list of items as a grid of equal-width cells, built from a Column of Rows, with each
 * cell stretched to the height of its row.
 */
@file:JvmName("ExceptionsKt")

package com.selvero.xyxpos.core.ui.pickup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Lays the items out in rows of [columns] equally wide cells; a short last row is padded
 * with empty cells so every cell keeps the same width.
 */
@Composable
public fun <T> CoreEqualWidthSelectionGrid(
    items: List<T>,
    columns: Int,
    modifier: Modifier = Modifier,
    horizontalSpacing: Dp?,
    verticalSpacing: Dp? = null,
    itemContent: @Composable (item: T, modifier: Modifier) -> Unit,
) {
    // An empty list draws nothing, not even the outer Column.
    if (items.isEmpty()) return
    // Zero or negative column counts become one, which also keeps chunked from throwing on a size
    // below one.
    val safeColumns = if (columns < 1) 1 else columns
    val horizontal = horizontalSpacing ?: 12.dp
    val vertical = verticalSpacing ?: 12.dp
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(vertical),
        horizontalAlignment = Alignment.Start,
    ) {
        // Example: 5 items in 2 columns give rows of 2, 2 and 1, and the last row gets one Spacer.
        items.chunked(safeColumns).forEach { rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(horizontal),
                verticalAlignment = Alignment.Top,
            ) {
                // The row's IntrinsicSize.Min height, plus fillMaxHeight on every cell, makes all
                // cells in a row as tall as its tallest one.
                rowItems.forEach { item ->
                    itemContent(item, Modifier.weight(1f).fillMaxHeight())
                }
                repeat(safeColumns - rowItems.size) {
                    Spacer(modifier = Modifier.weight(1f).fillMaxHeight())
                }
            }
        }
    }
}
