/*
 * Draws a dining-queue display screen with waiting groups and their numbers on one side, called
 * parties on the other, and an optional call popup over both. DiningQueueBoard sets the configured
 * language and its layout direction, then chooses a layout. A portrait window gets the stacked
 * board, a non-FULL layout gets the dense side-by-side board, and FULL gets the roomy one.
 * board.groups flows into WaitingContent, which fits each group's numbers into columns and pages
 * through the groups on a timer. board.called flows into CalledContent and CalledParty. All text
 * goes through BoardText, so sizes are floats scaled by sdp/ssp.
 */
package com.selvero.xyxpos.ad.ui

import android.content.res.Configuration
import android.os.LocaleList
import android.view.View
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardCall
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardGroup
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardParty
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardView
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.pickup.PickupLayout
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.diningqueue.DiningQueueTextStyle
import com.selvero.xyxpos.core.ui.pickup.PickupNumberFont
import com.selvero.xyxpos.core.ui.pickup.PickupOrange
import com.selvero.xyxpos.ordersystem.advertisement.R
import java.util.Locale
import kotlin.math.floor
import kotlinx.coroutines.delay

/**
 * Shared colours: the dark waiting side, muted secondary text, and the grey of the waiting total
 * line.
 */
val BoardDark = Color(0xFF1F1F1F)
val BoardMuted = Color(0xFF828487)
val WaitingCountColor = Color(0xFFADADAD)
/**
 * Warm tint at the very top that turns white at about 22% of the height and stays white to the
 * bottom; it paints the called side in both layouts.
 */
val CalledBackground =
    Brush.verticalGradient(
        0f to Color(0xFFFCEAD5),
        0.21927f to Color.White,
        1f to Color.White,
    )

/**
 * Entry point for one board frame. The locale and layout direction are overridden for everything
 * inside it, the layout is picked from the window shape and config.layout, and the call overlay is
 * drawn on top while a call is present.
 */
@Composable
internal fun DiningQueueBoard(
    board: DiningQueueBoardView,
    call: DiningQueueBoardCall?,
    modifier: Modifier,
) {
    val config = board.config
    val baseContext = LocalContext.current
    val baseConfiguration = LocalConfiguration.current
    // config.language is matched against each supported language's name; an unknown or missing
    // name falls back to ENGLISH instead of failing.
    val language =
        AppLanguage.supportedLanguages
            .firstOrNull { it.name == config.language }
            ?: AppLanguage.ENGLISH
    // Renders the board in the configured language regardless of the device locale.
    val localizedContext =
        remember(baseContext, baseConfiguration, language) {
            // The device configuration is copied rather than changed in place, so only this
            // subtree sees the new locale.
            val configuration = Configuration(baseContext.resources.configuration)
            // Locale.ROOT is the second entry so resource lookup has a neutral fallback after the
            // chosen locale. requireNotNull throws if the matched language has no locale.
            configuration.setLocales(LocaleList(requireNotNull(language.locale), Locale.ROOT))
            baseContext.createConfigurationContext(configuration)
        }
    val localizedConfiguration = localizedContext.resources.configuration
    // Every layout other than FULL counts as compact; the same flag also shrinks the call overlay.
    val compact = config.layout != PickupLayout.FULL
    val portraitWindow = isPortraitWindow()
    // Both context and configuration are provided, so stringResource inside resolves against the
    // localized resources. The layout direction comes from the localized configuration, so an RTL
    // language mirrors the board even on an LTR device.
    CompositionLocalProvider(
        LocalContext provides localizedContext,
        LocalConfiguration provides localizedConfiguration,
        LocalLayoutDirection provides
            if (localizedConfiguration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                LayoutDirection.Rtl
            } else {
                LayoutDirection.Ltr
            },
    ) {
        // Children of this box stack in order, so the overlay declared after the board paints over
        // it.
        BoxWithConstraints(
            modifier =
                modifier
                    .fillMaxSize()
                    .background(Color.White),
        ) {
            // Portrait wins over the layout setting. In landscape, a non-FULL layout always passes
            // compact and dense together, so this call site never produces compact without dense.
            when {
                portraitWindow -> StackedQueueBoard(board)
                compact -> SideBySideQueueBoard(board, compact = true, dense = true)
                else -> SideBySideQueueBoard(board, compact = false, dense = false)
            }
            // The overlay exists only while a call is pending; a null call shows just the board.
            if (call != null) {
                DiningQueueCallOverlay(
                    call = call,
                    compact = compact,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}

/**
 * Two equal halves: waiting on the dark left, called on the light right. dense is checked before
 * compact in every size choice, so dense wins when both are set.
 */
@Composable
fun SideBySideQueueBoard(
    board: DiningQueueBoardView,
    compact: Boolean,
    dense: Boolean,
) {
    // Example: dense gives 24.sdp side padding inside each half, compact-only gives 32.sdp, and
    // neither gives 70.sdp.
    val horizontalPadding =
        when {
            dense -> 24.sdp
            compact -> 32.sdp
            else -> 70.sdp
        }
    val verticalPadding =
        if (dense) {
            24.sdp
        } else {
            40.sdp
        }
    // Title sizes are raw floats that BoardText turns into ssp.
    val titleFontSize =
        when {
            dense -> 36f
            compact -> 40f
            else -> 54f
        }
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The background row matches the parent size and splits it with weight 1f each. The
        // content rows below use the same 1f weights, so each column lines up with its coloured
        // half.
        Row(
            modifier = Modifier.matchParentSize(),
            verticalAlignment = Alignment.Top,
        ) {
            Spacer(
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(BoardDark),
            )
            Spacer(
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(CalledBackground),
            )
        }
        // Only vertical padding here; horizontal padding is applied per half so each half keeps
        // its own inset.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(vertical = verticalPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Titles allow three lines, so long translations wrap before they ellipsize.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                BoardText(
                    text = stringResource(R.string.dining_queue_board_waiting),
                    color = Color.White,
                    fontSize = titleFontSize,
                    modifier =
                        Modifier
                            .weight(1f)
                            .padding(horizontal = horizontalPadding),
                    bold = true,
                    align = TextAlign.Center,
                    maxLines = 3,
                )
                BoardText(
                    text = stringResource(R.string.dining_queue_board_called),
                    color = PickupOrange,
                    fontSize = titleFontSize,
                    modifier =
                        Modifier
                            .weight(1f)
                            .padding(horizontal = horizontalPadding),
                    bold = true,
                    align = TextAlign.Center,
                    maxLines = 3,
                )
            }
            Row(modifier = Modifier.fillMaxWidth()) {
                BoardDivider(
                    color = Color.White,
                    dense = dense,
                    compact = compact,
                    modifier =
                        Modifier
                            .weight(1f)
                            .padding(horizontal = horizontalPadding),
                )
                BoardDivider(
                    color = PickupOrange,
                    dense = dense,
                    compact = compact,
                    modifier =
                        Modifier
                            .weight(1f)
                            .padding(horizontal = horizontalPadding),
                )
            }
            // weight(1f) gives this row all height left after the titles and dividers, which
            // bounds the list heights measured below.
            Row(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                WaitingContent(
                    groups = board.groups,
                    compact = compact,
                    modifier = Modifier.weight(1f).fillMaxHeight().padding(horizontal = horizontalPadding),
                    dense = dense,
                )
                CalledContent(
                    called = board.called,
                    compact = compact,
                    modifier = Modifier.weight(1f).fillMaxHeight().padding(horizontal = horizontalPadding),
                    maxLines = 3,
                    dense = dense,
                )
            }
        }
    }
}

/**
 * Portrait layout: called strip on top with 36% of the height and waiting area below with 64%.
 * Everything uses the dense and compact sizes, and the called side also uses large.
 */
@Composable
fun StackedQueueBoard(board: DiningQueueBoardView) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
    ) {
        // Padding is applied after the background, so the tint fills the whole strip while the
        // content is inset by 24.sdp.
        Column(
            modifier =
                Modifier
                    .weight(0.36f)
                    .fillMaxWidth()
                    .background(CalledBackground)
                    .padding(all = 24.sdp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            BoardText(
                text = stringResource(R.string.dining_queue_board_called),
                color = PickupOrange,
                fontSize = 36f,
                bold = true,
                align = TextAlign.Center,
                maxLines = 2,
            )
            BoardDivider(color = PickupOrange, dense = true, compact = true)
            // large picks the biggest called sizes, which beat dense and compact in
            // CalledContent's size choices.
            CalledContent(
                called = board.called,
                compact = true,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                large = true,
            )
        }
        // Both strips have the same structure: title, divider, then content taking the remaining
        // height with weight(1f).
        Column(
            modifier =
                Modifier
                    .weight(0.64f)
                    .fillMaxWidth()
                    .background(BoardDark)
                    .padding(all = 24.sdp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            BoardText(
                text = stringResource(R.string.dining_queue_board_waiting),
                color = Color.White,
                fontSize = 36f,
                bold = true,
                align = TextAlign.Center,
                maxLines = 2,
            )
            BoardDivider(color = Color.White, dense = true, compact = true)
            WaitingContent(
                groups = board.groups,
                compact = true,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                dense = true,
            )
        }
    }
}

/**
 * Waiting column: an auto-paging list of groups, each showing its name, its numbers in columns,
 * and a divider. A total of all waiting numbers sits below the list.
 */
@Composable
fun WaitingContent(
    groups: List<DiningQueueBoardGroup>,
    compact: Boolean,
    modifier: Modifier,
    dense: Boolean,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) leaves room for the total line underneath. The constraints of this box give
        // the scroll step and the height key for the paging effect.
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
            val listState = rememberLazyListState()
            // Restarts, and scrolls back to the top, whenever the groups or the available height
            // change. With zero or one group the list stays still. Otherwise each cycle scrolls
            // the box height in pixels groupCount times, pausing 7 s after each step, then jumps back to
            // the top and waits 8 s. It loops until the effect is cancelled.
            LaunchedEffect(groups, maxHeight) {
                val groupCount = groups.size
                if (groupCount <= 1) return@LaunchedEffect
                listState.scrollToItem(0)
                while (true) {
                    repeat(groupCount) {
                        listState.animateScrollBy(
                            value = constraints.maxHeight.toFloat(),
                            animationSpec = tween(durationMillis = 800),
                        )
                        delay(7000)
                    }
                    listState.scrollToItem(0)
                    delay(8000)
                }
            }
            // User scrolling is off, so only the paging effect moves this list.
            LazyColumn(
                state = listState,
                modifier =
                    Modifier
                        .fillMaxSize()
                        .animateContentSize(animationSpec = tween(durationMillis = 800)),
                userScrollEnabled = false,
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // The group name is the item key. LazyColumn throws on duplicate keys, so no two
                // groups may share the same name.
                items(groups, key = { it.name }) { group ->
                    BoxWithConstraints(Modifier.fillMaxWidth()) {
                        // Starting group-name size, maximum number column width and gap between
                        // columns, picked by density with dense first.
                        val sizeColumn =
                            when {
                                dense -> 19f
                                compact -> 22f
                                else -> 27f
                            }
                        val maxSizeRow =
                            when {
                                dense -> 33f
                                compact -> 36f
                                else -> 40f
                            }
                        val interval =
                            when {
                                dense -> 5f
                                compact -> 5f
                                else -> 16f
                            }
                        // Number size starts 1.1 times smaller than the name size; after any
                        // shrink in the loop below, the name follows at 1.2 times the number size.
                        var colFont = sizeColumn
                        var rowFont = colFont / 1.1f
                        val numbers = group.numbers

                        // Counts how many columns of numbers fit. It uses rowFont and colFont as
                        // they are at the moment of the call, so it is re-run after each size
                        // change.
                        fun maxThatFit(): Int {
                            val colW = maxWidth.value
                            val sdpBetween = interval
                            // n columns of width rowFont with n−1 gaps fit when n ≤ (width + gap)
                            // / (rowFont + gap). Example: 300 wide, rowFont about 17.3 and gap 5
                            // give floor(305 / 22.3) = 13.
                            val maxByWidth = floor((colW + sdpBetween) / (rowFont.dp.value + sdpBetween)).toInt().coerceAtLeast(1)
                            val availableH = maxHeight.value
                            // Same rule vertically, with a row height of 1.4 times colFont; both
                            // limits are at least 1.
                            val maxByHeight = floor((availableH + sdpBetween) / ((colFont * 1.4f).dp.value + sdpBetween)).toInt().coerceAtLeast(1)
                            // Capped by the count of numbers, so an empty group yields 0 columns.
                            return minOf(numbers.size, maxByWidth, maxByHeight)
                        }

                        // Shrinks the numbers one step at a time while the columns overflow the
                        // width, but not below 20. The dense start of about 17.3 is already under
                        // 20, so it never shrinks.
                        var colCount = maxThatFit()
                        while (colCount * rowFont > maxWidth.value && rowFont > 20) {
                            rowFont -= 1f
                            colFont = 1.2f * rowFont
                            colCount = maxThatFit()
                            if (colCount == 0) {
                                colFont = colFont + 2f
                                rowFont = colFont / 1.2f
                                colCount = maxThatFit()
                            }
                        }

                        // The chunk size is the count of numbers divided by the column count, with
                        // the divisor and the result both kept at least 1. Example: 10 numbers in
                        // 3 columns give chunks of 3, 3, 3 and 1, so four columns are drawn. An
                        // empty group gives no chunks.
                        val coloredChunks =
                            numbers.chunked(maxOf(numbers.size / colCount.coerceAtLeast(1), 1)).mapIndexed { iColumn, column ->
                                buildAnnotatedString {
                                    // The first number of every chunk after the first keeps the
                                    // Text's PickupOrange. All other numbers are drawn in white,
                                    // as the waiting title over the dark board.
                                    column.forEachIndexed { iRow, number ->
                                        if (iRow > 0) append("\n")
                                        if (iColumn > 0 && iRow == 0) {
                                            append(number.number)
                                            return@forEachIndexed
                                        }
                                        withStyle(style = SpanStyle(color = Color.White)) {
                                            append(number.number)
                                        }
                                    }
                                }
                            }

                        // The group name, its numbers and the divider stand one below the other.
                        Column {
                        // The name uses colFont, which holds the value left after the fitting
                        // loop.
                        BoardText(
                            text = group.name,
                            color = BoardMuted,
                            fontSize = colFont,
                            modifier = Modifier.fillMaxWidth(),
                            medium = true,
                            numeric = true,
                        )
                        // rowFont is reassigned here from this box's height. The size used for
                        // drawing the numbers therefore comes from this step, not from the fitting
                        // loop, which only affects the chunk count and the name size.
                        BoxWithConstraints(Modifier.fillMaxWidth()) {
                            rowFont = maxHeight.value / 1.4f
                            // Width per column is the box width divided by the chunk count, at
                            // most maxSizeRow. With no chunks, the float division gives infinity,
                            // which the cap turns into maxSizeRow.
                            val maxRowWidth =
                                (
                                    maxWidth.value /
                                        coloredChunks.size
                                ).coerceAtMost(maxSizeRow)
                            // Example: 300 wide with 4 chunks gives 75, capped to 33 when dense. A
                            // larger height-based size then becomes 33 / 1.3, about 25.4.
                            if (rowFont > maxRowWidth) {
                                rowFont = maxRowWidth / 1.3f
                            }
                            Row(
                                Modifier.fillMaxWidth(),
                                Arrangement.spacedBy(interval.dp, alignment = Alignment.CenterHorizontally),
                                Alignment.Top,
                            ) {
                                // Each chunk is at least rowFont dp wide, so a number keeps its
                                // line and the columns line up.
                                coloredChunks.forEach { rowText ->
                                    Text(
                                        rowText,
                                        color = PickupOrange,
                                        fontSize = rowFont.ssp,
                                        fontWeight = FontWeight.ExtraBold,
                                        fontFamily = PickupNumberFont,
                                        lineHeight = (rowFont * 1.4f).ssp,
                                        textAlign = TextAlign.Center,
                                        modifier = Modifier.widthIn(min = rowFont.dp),
                                        style = DiningQueueTextStyle,
                                    )
                                }
                            }
                        }
                        // The divider is drawn in the board's dark colour on the dark half, so it
                        // adds spacing rather than a visible line.
                        BoardDivider(
                            color = BoardDark,
                            dense = dense,
                            compact = compact,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        }
                    }
                }
            }
        }
        // Total across all groups, not only the group currently scrolled into view.
        val waitingCount = groups.sumOf { it.numbers.size }
        BoardText(
            text = stringResource(R.string.dining_queue_board_count, waitingCount),
            color = WaitingCountColor,
            fontSize =
                when {
                    dense -> 19f
                    compact -> 22f
                    else -> 26f
                },
            align = TextAlign.Center,
        )
    }
}

/**
 * Called column. It shows an empty-state text, one large party, or several parties sharing the
 * height equally, followed by a hint line. maxLines limits only that hint; party rows always use
 * 2.
 */
@Composable
fun CalledContent(
    called: List<DiningQueueBoardParty>,
    compact: Boolean,
    modifier: Modifier,
    large: Boolean = false,
    maxLines: Int = 2,
    dense: Boolean = false,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Takes the height above the hint; maxHeight from this box is split among several parties.
        BoxWithConstraints(
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            // Sizes are chosen with large before dense before compact. Example: a single party on
            // a dense board without large gets number 38 and details 20.
            when {
                called.isEmpty() -> {
                    BoardText(
                        text = stringResource(R.string.dining_queue_board_empty),
                        color = BoardMuted,
                        fontSize =
                            when {
                                large -> 28f
                                dense -> 18f
                                compact -> 22f
                                else -> 26f
                            },
                        align = TextAlign.Center,
                    )
                }

                // A single party fills the whole height, and CalledParty centres it vertically.
                called.size == 1 -> {
                    CalledParty(
                        party = called.first(),
                        numberSize =
                            when {
                                large -> 74f
                                dense -> 38f
                                compact -> 42f
                                else -> 96f
                            },
                        detailSize =
                            when {
                                large -> 32f
                                dense -> 20f
                                compact -> 24f
                                else -> 31f
                            },
                        maxLines = 2,
                        modifier = Modifier.fillMaxHeight(),
                    )
                }

                else -> {
                    // Equal slots. Example: 600 dp for 3 parties gives 200 dp each, with no
                    // minimum height per slot.
                    val slotHeight = maxHeight / called.size
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        called.forEach { party ->
                            CalledParty(
                                party = party,
                                numberSize =
                                    when {
                                        large -> 64f
                                        dense -> 30f
                                        compact -> 34f
                                        else -> 80f
                                    },
                                detailSize =
                                    when {
                                        large -> 28f
                                        dense -> 16f
                                        compact -> 20f
                                        else -> 26f
                                    },
                                maxLines = 2,
                                modifier = Modifier.fillMaxWidth().height(slotHeight),
                            )
                        }
                    }
                }
            }
        }
        // The hint sits below the weighted box, so it stays at the bottom however many parties are
        // shown.
        BoardText(
            text = stringResource(R.string.dining_queue_board_hint),
            color = PickupOrange,
            fontSize =
                when {
                    large || dense -> 20f
                    compact -> 24f
                    else -> 27f
                },
            align = TextAlign.Center,
            maxLines = maxLines,
            medium = true,
        )
    }
}

/**
 * One called party: number in the number font, then a group and guest-count line, then an optional
 * desk line, all centred vertically in the given modifier's height.
 */
@Composable
fun CalledParty(
    party: DiningQueueBoardParty,
    numberSize: Float,
    detailSize: Float,
    maxLines: Int,
    modifier: Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        BoardText(
            text = party.number,
            color = PickupOrange,
            fontSize = numberSize,
            bold = true,
            align = TextAlign.Center,
            numeric = true,
        )
        BoardText(
            text = stringResource(R.string.dining_queue_board_party, party.group, party.guests),
            color = BoardMuted,
            fontSize = detailSize,
            align = TextAlign.Center,
            maxLines = maxLines,
        )
        // The desk line is skipped when the desk is null or blank, so no empty label is shown.
        party.desk?.takeIf(String::isNotBlank)?.let {
            BoardText(
                text = stringResource(R.string.dining_queue_board_desk, it),
                color = BoardDark,
                fontSize = detailSize,
                align = TextAlign.Center,
                medium = true,
            )
        }
    }
}

/**
 * Spacing under a title. Top padding is 16.sdp when dense, 54.sdp when compact only, and 33.sdp
 * otherwise; bottom padding is 18.sdp when dense and 35.sdp otherwise.
 */
@Composable
fun BoardDivider(
    color: Color,
    dense: Boolean,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    // The padding is added to the caller's modifier, so a weight or horizontal padding passed in
    // still applies.
    HorizontalDivider(
        modifier =
            modifier
                .padding(
                    top =
                        if (dense) {
                            16.sdp
                        } else if (compact) {
                            54.sdp
                        } else {
                            33.sdp
                        },
                    bottom = if (dense) 18.sdp else 35.sdp,
                ),
        thickness = 3.sdp,
        color = color,
    )
}

/**
 * Common text for the board. Sizes are raw floats scaled by ssp. By default it takes one line,
 * fills the width and ends with an ellipsis on overflow.
 */
@Composable
fun BoardText(
    text: String,
    color: Color,
    fontSize: Float,
    modifier: Modifier = Modifier.fillMaxWidth(),
    bold: Boolean = false,
    align: TextAlign = TextAlign.Center,
    maxLines: Int = 1,
    medium: Boolean = false,
    numeric: Boolean = false,
) {
    // bold wins over medium when both are set. numeric switches to PickupNumberFont and a 1.4
    // times line height instead of 1.5; for example, size 36 gives 50.4 or 54.
    Text(
        text = text,
        color = color,
        fontSize = fontSize.ssp,
        fontWeight =
            when {
                bold -> FontWeight.Bold
                medium -> FontWeight.Medium
                else -> FontWeight.Normal
            },
        fontFamily = if (numeric) PickupNumberFont else null,
        textAlign = align,
        lineHeight = (if (numeric) fontSize * 1.4f else fontSize * 1.5f).ssp,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier,
        style = DiningQueueTextStyle,
    )
}

/**
 * The call shown over the board: the called number large in the middle of a dimmed screen, under
 * the "called" heading. [compact] boards use smaller type.
 */
@Composable
fun DiningQueueCallOverlay(
    call: DiningQueueBoardCall,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    // The translucent black fill covers the whole board behind the centred card.
    Box(
        modifier = modifier.background(Color(0xB3000000)),
        contentAlignment = Alignment.Center,
    ) {
        // Padding is applied after the white background, so the card's white area includes the
        // padding.
        Column(
            modifier = Modifier
                .background(Color.White)
                .padding(horizontal = if (compact) 32.sdp else 64.sdp, vertical = if (compact) 24.sdp else 40.sdp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BoardText(
                text = stringResource(R.string.dining_queue_board_called),
                color = BoardDark,
                fontSize = if (compact) 28f else 40f,
                modifier = Modifier,
                medium = true,
            )
            Spacer(Modifier.height(if (compact) 8.sdp else 16.sdp))
            // A plain Modifier replaces BoardText's default fillMaxWidth, so the card wraps the
            // number instead of spreading across the screen.
            BoardText(
                text = call.number,
                color = PickupOrange,
                fontSize = if (compact) 72f else 120f,
                modifier = Modifier,
                bold = true,
                numeric = true,
            )
        }
    }
}
