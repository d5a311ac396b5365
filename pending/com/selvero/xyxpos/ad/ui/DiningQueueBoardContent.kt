/*
 * Lays out one page of called dining-queue parties as a grid sized to the surrounding
 * BoxWithConstraints. The column and row counts come from the available width and height divided
 * by minimum cell sizes that grow with the font scale, and the fill and scroll modes cap them.
 * rotatingDiningQueuePage picks which page of the list is shown. diningQueueFit sizes the
 * secondary text once, then sizes each party number per cell, before CalledParty draws it.
 */
package com.selvero.xyxpos.ad.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardParty
import com.selvero.xyxpos.core.ui.adapt.sdp
import kotlin.math.min

private class DiningQueueBoardContent(
    private val list: List<DiningQueueBoardParty>,
    private val fill: Boolean,
    private val compact: Boolean,
    private val dense: Boolean
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        val gap = 12.sdp()
        val fontScale: Float = diningQueueFontDpPerDesignSp()
        // More than three parties switches to scroll mode, which allows up to three columns and
        // four rows per page.
        val scrollMode: Boolean = list.size > 3
        val minColumnWidth =
            maxOf(190.sdp(), 88.dp, (130f * fontScale).dp)
        val rawColumns =
            ((maxWidth.value + gap.value) / (minColumnWidth.value + gap.value)).toInt()
        val maxColumns = if (fill || scrollMode) 3 else 1
        val columns = rawColumns.coerceIn(1, maxColumns)
        // Never more columns than parties to show
        val cols = minOf(columns, maxOf(1, list.size))
        val minRowHeight =
            maxOf(122.sdp(), 52.dp, (102f * fontScale).dp)
        val rawRows =
            ((maxHeight.value + gap.value) / (minRowHeight.value + gap.value)).toInt()
        val maxRows = if (scrollMode) 4 else if (fill) 1 else 3
        val visibleRows = rawRows.coerceIn(1, maxRows)
        val pageSize =
            min(9, visibleRows * cols)
        // Ceiling division, so 10 parties with a page size of 9 give 2 pages.
        val totalPages = (list.size + pageSize - 1) / pageSize
        val globalPage =
            rotatingDiningQueuePage(totalPages)
        val start = globalPage * pageSize
        val page = list.subList(start, min(start + pageSize, list.size))
        // Uses the full page size rather than this page's length, so a short last page keeps the
        // row height of full pages. For example, 10 parties in 3 columns with page size 9 give 3
        // rows even when the last page holds one party.
        var rows = (minOf(list.size, pageSize) + cols - 1) / cols
        val rowHeight =
            ((maxHeight.value - (maxOf(
                1,
                rows
            ) - 1) * gap.value) / maxOf(1, rows).toFloat()).dp
        val cellWidth =
            ((maxWidth.value - (cols - 1) * gap.value) / cols).dp
        val rowStyle = if (!compact && cols <= 1) 1 else 2
        // Recomputed only when the list instance changes. Any party with a non-blank desk reserves
        // one more text line in every cell.
        val scrollRow = remember(list) {
            list.any { !it.desk.isNullOrBlank() }
        }
        // Each text line adds 3.6 to the last argument, so rowStyle 2 plus a desk line gives 10.8.
        val scroll = diningQueueFit(
            rowHeight,
            if (compact) 24f else 28f,
            fontScale,
            ((if (scrollRow) 1 else 0) + rowStyle) * 3.6f
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(gap),
            horizontalAlignment = Alignment.Start
        ) {
            page.chunked(cols).forEachIndexed { idx, rowParties ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(rowHeight),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top
                ) {
                    rowParties.forEach { party ->
                        val safeRow = idx
                        // The first row gets a larger number allowance than later rows, but these
                        // values apply only outside scroll, dense and fill modes.
                        val fillExtra = if (safeRow == 0) 112f else 88f
                        val compactExtra = if (safeRow == 0) 88f else 64f
                        val scrollExtra = if (scrollMode) {
                            if (compact) 58f else 72f
                        } else if (dense || fill) {
                            62f
                        } else if (!compact) {
                            fillExtra
                        } else {
                            compactExtra
                        }
                        // Number size fitted to the row height first, then to the cell width
                        val heightFit = diningQueueFit(rowHeight, scrollExtra, fontScale, 2.8f)
                        // Longer numbers shrink to fit the cell width at 0.9 per character, with
                        // at least one character counted.
                        val useRowFit = diningQueueFit(
                            cellWidth,
                            heightFit,
                            fontScale,
                            maxOf(1, party.number.length) * 0.9f
                        )
                        CalledParty(
                            party,
                            useRowFit,
                            scroll,
                            rowStyle, Modifier
                                .weight(1f)
                                .fillMaxHeight()
                        )
                    }
                    // Empty weighted spacers fill the missing cells of a short last row, so every
                    // cell keeps the same width.
                    repeat(cols - rowParties.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
