/*
 * Draws a pickup-order board in Compose: PickupBoard builds a Context for the board's configured
 * language and provides it, so strings and layout direction below follow that language rather than
 * the device's. PickupBoardContent owns three pieces of state: the split order lists, a page
 * counter and the call being shown. Three effects feed that state: a timer that bumps the counter
 * every ten seconds while started, a refresh that re-splits the snapshot when it, the display
 * minutes or the counter change, and a collector of the shop's pickup calls. PickupBoardBody draws
 * a preparing column and a ready column, side by side or stacked, plus the call overlay. Each
 * column pages its orders through PickupAutoSizeLayout into PickupBoardNumber cards. Every column
 * runs in call mode, with fewer and larger numbers, unless the configured layout is FULL.
 */
@file:JvmName("PickupBoardKt")
@file:JvmMultifileClass

package com.selvero.xyxpos.core.ui.pickup

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.selvero.xyxpos.core.pickup.PickupCall
import com.selvero.xyxpos.core.pickup.PickupRuntime
import kotlinx.coroutines.delay
import kotlin.math.floor
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import android.content.res.Configuration
import android.os.LocaleList
import android.widget.ImageView
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.pickup.PickupLayout
import com.selvero.xyxpos.core.pickup.PickupOrder
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.pickup.PickupSnapshot
import com.selvero.xyxpos.core.ui.adapt.CorePortraitContentScope
import com.selvero.xyxpos.core.ui.adapt.currentComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.core.pickup.Preconditions
import java.util.Locale

@Composable
fun PickupBoard(snapshot: PickupSnapshot, config: PickupScreenConfig, modifier: Modifier) {
    val contentLanguage = config.language
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // 按看板配置的语言生成本地化的 Context，找不到时回退到英文。
    val localizedContext = remember(context, configuration, contentLanguage) {
        // The configured language string must equal an AppLanguage name exactly, with no trimming
        // or case folding, to be picked.
        val appLanguage = AppLanguage.supportedLanguages.find { it.name == contentLanguage }
            ?: AppLanguage.ENGLISH
        val resources = context.resources
        val baseConfig = resources.configuration
        // A copy is edited so the shared resources' own configuration is left untouched;
        // createConfigurationContext then returns a separate Context built on the copy.
        val overrideConfig = Configuration(baseConfig)
        // Throws IllegalArgumentException if the chosen language, including the English fallback,
        // has no locale, so the board cannot compose without one.
        val locale = requireNotNull(appLanguage.locale)
        val nonNullLocale = locale
        // Locale.ROOT as the second entry gives resource lookup a fallback after the board's
        // locale.
        val array = arrayOf(nonNullLocale, Locale.ROOT)
        overrideConfig.setLocales(LocaleList(*array))
        context.createConfigurationContext(overrideConfig)
    }
    // The configuration is read back from the localized context so the provided locals describe
    // the board language, not the device.
    val resources2 = localizedContext.resources
    val localizedConfiguration = resources2.configuration
    // Because LocalContext is replaced, the context.getString calls in PickupBoardBody return text
    // in the board language. A layoutDirection of 1 is Android's right-to-left value.
    CompositionLocalProvider(LocalContext provides localizedContext, LocalConfiguration provides localizedConfiguration, LocalLayoutDirection provides
    if (localizedConfiguration.layoutDirection == 1) LayoutDirection.Rtl else LayoutDirection.Ltr) {
        PickupBoardContent(snapshot, config, modifier)
    }
}

@Composable
fun PickupBoardColumn(
    title: String,
    orders: List<PickupOrder>,
    highlighted: Boolean,
    callMode: Boolean,
    reminderMessage: String,
    now: Long,
    modifier: Modifier,
    vertical: Boolean = false
) {
    // 标题、分隔线和号码共用的强调色。
    val accentColor = if (highlighted) PickupOrange else Color.White
    // 高亮栏使用暖色渐变背景，其余为深色纯色背景。
    val backgroundBrush = if (highlighted) {
        // Warm tint at the top fades to white by about 22% of the column height, then stays white.
        Brush.verticalGradient(
            0f to Color(0xFFFCEAD5),
            0.21927f to Color.White,
            1f to Color.White
        )
    } else {
        // Two equal stops give a flat fill while keeping both branches of the same Brush type.
        Brush.verticalGradient(
            colors = listOf(Color(0xFF1F1F1F), Color(0xFF1F1F1F))
        )
    }
    // Call mode uses narrower side padding and a smaller top padding, leaving more room for its
    // larger numbers.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .background(backgroundBrush)
            .padding(horizontal = sdp(if (callMode) 32 else 70))
            .padding(
                top = sdp(if (callMode) 44 else 60),
                bottom = sdp(21)
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title may wrap to two lines and auto-sizes inside the full column width.
        CoreAutoSizeText(
            text = title,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = sdp(if (callMode) 58 else 64)),
            color = accentColor,
            fontSize = ssp(if (callMode) 38 else 54),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 2,
            style = TextStyle(
                fontFamily = PickupNumberFont,
                lineHeight = ssp(if (!callMode) 64 else 58)
            )
        )
        Spacer(Modifier.height(sdp(if (callMode) 52 else 20)))
        HorizontalDivider(
            thickness = sdp(3),
            color = accentColor
        )
        Spacer(Modifier.height(sdp(if (callMode) 37 else 45)))
        // 叫号模式下，高亮栏或竖排时只排一列号码。
        val columnCount = if (callMode && (highlighted || vertical)) 1 else 2
        // The scale is floored at 1 so rows never get shorter than the design height. For example,
        // 0.9 × 1.0 gives 0.9 and is raised to 1, while 1.2 turns a 92 sdp board row into about
        // 110 sdp.
        val rawFontScale = currentComposeAutoSize().fontScaleFactor * LocalDensity.current.fontScale
        val fontScale = if (rawFontScale < 1f) 1f else rawFontScale
        // Row heights are 168 sdp for call mode with highlight, 120 for other call mode and 92 for
        // board mode, each scaled by fontScale. Each height includes one rowGap.
        val rowHeight = sdp(
            if (callMode) {
                if (highlighted) 168 else 120
            } else {
                92
            }
        ) * fontScale
        val rowGap = sdp(
            if (callMode) 36 else 20
        )
        // weight(1f) gives the numbers all the height left after the header, divider and reminder,
        // and BoxWithConstraints exposes that height as maxHeight to the layout.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            PickupAutoSizeLayout(
                callMode = callMode,
                fontScale = fontScale,
                rowGap = rowGap,
                rowHeight = rowHeight,
                highlighted = highlighted,
                columnCount = columnCount,
                orders = orders,
                now = now,
                vertical = vertical,
                color = accentColor
            )
        }
        // Only call mode shows the reminder line under the numbers, grey in the preparing column
        // and orange in the ready one.
        if (callMode) {
            Text(
                text = reminderMessage,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = sdp(12)),
                color = if (highlighted) PickupOrange else Color(0xFF929292),
                fontSize = ssp(24),
                textAlign = TextAlign.Center,
                lineHeight = ssp(36)
            )
        }
    }
}

@Composable
fun PickupBoardContent(snapshot: PickupSnapshot, config: PickupScreenConfig, modifier: Modifier) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Remembered without keys, so the lists survive recomposition. They start empty until the
    // first refresh runs.
    val content = remember { mutableStateOf(PickupBoardUiState(emptyList(), emptyList())) }
    // Page counter. It starts at 0 and only ever grows, and PickupAutoSizeLayout reduces it modulo
    // the page count.
    val now = remember { mutableLongStateOf(0L) }
    // Null means no overlay is drawn.
    val activeCall = remember { mutableStateOf<PickupCall?>(null) }
    CoreLaunchedEffect(lifecycle) {
        tickWhileStarted(lifecycle, now)
    }
    // Keyed on the counter as well as the snapshot, so each ten-second tick re-filters the ready
    // list and expired orders drop off even when no new snapshot arrives.
    CoreLaunchedEffect(snapshot, config.displayMinutes, now.longValue) {
        refreshPickupBoard(snapshot, config, content)
    }
    // Restarts when the shop, sn or enabled flag changes. observePickupCalls clears the shown call
    // first, so a call from the old settings does not linger.
    CoreLaunchedEffect(lifecycle, snapshot.shopId, config.sn, config.enabled) {
        observePickupCalls(lifecycle, config, snapshot, activeCall)
    }
    // 全屏布局使用更宽的设计宽度。
    val contentWidth = if (config.layout == PickupLayout.FULL) 960f else 480f
    CorePortraitContentScope(contentWidth, modifier.fillMaxSize()) {
        PickupBoardBody(context, config, content, now, activeCall)
    }
}

@Composable
fun PickupBoardNumber(
    order: PickupOrder,
    highlighted: Boolean,
    callMode: Boolean,
    color: Color,
    modifier: Modifier
) {
    val orderId = order.orderId
    val orderSn = order.orderSn
    val takeNo = order.takeNo
    val deskName = order.deskName
    // Split orders in the non-highlighted call column stack the number above the badge. An order
    // with splitSequence 0 or below takes the Row path instead.
    if (callMode && !highlighted && order.splitSequence > 0) {
        Column(
            modifier = modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start
        ) {
            CoreAutoSizeText(
                text = Preconditions.callNumber(orderId, deskName.orEmpty(), takeNo.orEmpty(), orderSn.orEmpty()),
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                color = color,
                fontSize = ssp(44),
                minFontSize = sspAtLeast(8f, 8),
                fontWeight = FontWeight.Medium,
                style = TextStyle(fontFamily = PickupNumberFont)
            )
            PickupSplitBadge(
                splitSequence = order.splitSequence,
                color = color,
                modifier = Modifier.align(Alignment.End)
            )
        }
        // Returning here keeps the Row layout below from also being drawn for this order.
        return
    }
    // Highlighted call mode centres the content with a 16 sdp gap. Every other case packs it to
    // the start with 4 sdp.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(
            sdp(if (callMode && highlighted) 16 else 4),
            if (callMode && highlighted) Alignment.CenterHorizontally else Alignment.Start
        ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CoreAutoSizeText(
            text = Preconditions.callNumber(orderId, deskName.orEmpty(), takeNo.orEmpty(), orderSn.orEmpty()),
            modifier = Modifier.weight(1f, fill = false),
            color = color,
            fontSize = ssp(if (callMode) if (highlighted) 64 else 44 else 60),
            minFontSize = sspAtLeast(8f, 8),
            fontWeight = FontWeight.Medium,
            textAlign = if (callMode && highlighted) TextAlign.Center else TextAlign.Start,
            style = TextStyle(
                fontFamily = PickupNumberFont,
                lineHeight = ssp(if (callMode && highlighted) 100 else if (callMode) 84 else 72)
            )
        )
        // Sits on the row's bottom edge next to the number and composes nothing when splitSequence
        // is 0 or less.
        PickupSplitBadge(
            splitSequence = order.splitSequence,
            color = color,
            modifier = Modifier.align(Alignment.Bottom)
        )
        // 按订单来源或类型显示渠道图标。
        val badgeRes = when {
            // The source check comes first, so a GRABFOOD order that is also DINE_IN shows the
            // grab icon.
            order.orderSource == "GRABFOOD" -> R.drawable.pickup_grab
            order.orderType == "DINE_IN" -> R.drawable.pickup_table
            else -> null
        }
        // Channel icons appear only in the highlighted ready column, and only for the two
        // recognised cases.
        if (highlighted && badgeRes != null) {
            // An ImageView is hosted through AndroidView. update sets the drawable on the view
            // whenever badgeRes changes.
            AndroidView(
                factory = { ctx -> ImageView(ctx) },
                modifier = Modifier.size(sdp(if (!callMode) 40 else 32)),
                onReset = { },
                update = { view -> view.setImageResource(badgeRes) }
            )
        }
    }
}

@Composable
fun PickupCallReminder(
    number: String,
    message: String,
    fullLayout: Boolean
) {
    // 叫号弹层：全屏半透明遮罩上居中显示号码卡片。
    val portrait = isPortraitWindow()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x2E141414)),
        contentAlignment = Alignment.Center
    ) {
        // A portrait window gets 88% of the width. Landscape gets a fixed 506 sdp when fullLayout
        // is false, otherwise 77.5% of the width.
        val modifier = if (portrait) {
            Modifier.fillMaxWidth(0.88f)
        } else if (!fullLayout) {
            Modifier.width(sdp(506))
        } else {
            Modifier.fillMaxWidth(0.775f)
        }
        Column(
            modifier = modifier
                .heightIn(min = sdp(if (fullLayout) 476 else 344))
                .background(
                    Brush.verticalGradient(
                        0f to Color(0xFFFCEAD5),
                        0.21927f to Color.White,
                        1f to Color.White
                    ),
                    RoundedCornerShape(sdp(if (fullLayout) 28 else 20))
                )
                .padding(
                    horizontal = sdp(32),
                    vertical = sdp(if (fullLayout) 36 else 54)
                ),
            verticalArrangement = Arrangement.spacedBy(sdp(if (fullLayout) 22 else 70)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // In portrait the number keeps the font's default line height. Landscape sets a fixed
            // one sized to the number.
            val lineHeight = if (isPortraitWindow()) {
                TextUnit.Unspecified
            } else {
                ssp(if (fullLayout) 168 else 72)
            }
            val style = TextStyle(
                fontFamily = PickupNumberFont,
                lineHeight = lineHeight
            )
            // Up to two lines in orange. Long numbers shrink down to the 8 sp floor before
            // wrapping further.
            CoreAutoSizeText(
                text = number,
                modifier = Modifier.fillMaxWidth(),
                color = PickupOrange,
                fontSize = ssp(if (fullLayout) 112 else 60),
                minFontSize = sspAtLeast(8f, 8),
                fontWeight = if (fullLayout) FontWeight.Bold else FontWeight.Medium,
                textAlign = TextAlign.Center,
                maxLines = 2,
                style = style
            )
            Text(
                text = message,
                color = Color(0xFF182F34),
                fontSize = ssp(if (fullLayout) 38 else 54),
                lineHeight = ssp(if (fullLayout) 58 else 81),
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
@JvmName("PickupSplitBadge_3IgeMak")
fun PickupSplitBadge(splitSequence: Int, color: Color, modifier: Modifier) {
    // Zero or negative values compose nothing, so callers can pass any order's sequence. A value
    // of 2 shows "NO.2".
    if (splitSequence > 0) {
        Text(
            text = "NO.$splitSequence",
            modifier = modifier,
            color = color,
            fontSize = ssp(20),
            fontWeight = FontWeight.Medium,
            lineHeight = ssp(28)
        )
    }
}

/**
 * The board's two columns (preparing and ready), side by side in landscape and stacked in a
 * portrait window, with the call reminder drawn over them while a call is showing.
 */
@Composable
private fun PickupBoardBody(
    context: Context,
    config: PickupScreenConfig,
    boardState: MutableState<PickupBoardUiState>,
    now: MutableLongState,
    pickupCall: MutableState<PickupCall?>,
) {
    // Portrait stacks the columns top to bottom and passes vertical = true. Landscape places them
    // side by side without it.
    val portraitWindow = isPortraitWindow()
    Box(Modifier.fillMaxSize()) {
        if (portraitWindow) {
            Column(Modifier.fillMaxSize()) {
                PickupBoardColumn(
                    context.getString(R.string.pickup_preparing),
                    boardState.value.waiting,
                    false,
                    config.layout != PickupLayout.FULL,
                    context.getString(R.string.pickup_more),
                    now.longValue,
                    Modifier.weight(1f).fillMaxWidth(),
                    true,
                )
                PickupBoardColumn(
                    context.getString(R.string.pickup_ready),
                    boardState.value.ready,
                    true,
                    config.layout != PickupLayout.FULL,
                    context.getString(R.string.pickup_collect_hint),
                    now.longValue,
                    Modifier.weight(1f).fillMaxWidth(),
                    true,
                )
            }
        } else {
            Row(Modifier.fillMaxSize()) {
                PickupBoardColumn(
                    context.getString(R.string.pickup_preparing),
                    boardState.value.waiting,
                    false,
                    config.layout != PickupLayout.FULL,
                    context.getString(R.string.pickup_more),
                    now.longValue,
                    Modifier.weight(1f),
                )
                PickupBoardColumn(
                    context.getString(R.string.pickup_ready),
                    boardState.value.ready,
                    true,
                    config.layout != PickupLayout.FULL,
                    context.getString(R.string.pickup_collect_hint),
                    now.longValue,
                    Modifier.weight(1f),
                )
            }
        }
        // Drawn last inside the Box, so the overlay covers both columns while a call is set.
        val call = pickupCall.value
        if (call != null) {
            PickupCallReminder(
                Preconditions.getDisplayNumber(call),
                context.getString(R.string.pickup_collect_now),
                config.layout != PickupLayout.FULL,
            )
        }
    }
}

/**
 * A board column's numbers: the orders cut into pages of [columnCount] columns, each column as
 * tall as the measured height allows, showing the page that [now] (the page counter) picks.
 */
@Composable
private fun BoxWithConstraintsScope.PickupAutoSizeLayout(
    callMode: Boolean,
    fontScale: Float,
    rowGap: Dp,
    rowHeight: Dp,
    highlighted: Boolean,
    columnCount: Int,
    orders: List<PickupOrder>,
    now: Long,
    vertical: Boolean,
    color: Color,
) {
    // Height left for the number cards below the column header.
    val headerHeight = sdp(if (callMode) 0 else 52) * fontScale
    // maxHeight is the height the parent Box measured for the number area.
    val availableHeight = maxHeight - headerHeight
    // One gap is added back because n rows need n × rowHeight − rowGap. With 500 available, a 20
    // gap and 92 rows: 520 / 92 = 5.65, so 5 rows (5 × 72 + 4 × 20 = 440 fits, 6 rows needs 532).
    val fittingRows = floor(((availableHeight + rowGap) / rowHeight).toDouble()).toInt()
    // At least one row, even when nothing fits. The caps are 4 rows for call mode with highlight,
    // 6 for other call mode, and 9 otherwise.
    val rowsPerColumn = fittingRows.coerceIn(1, if (callMode) (if (highlighted) 4 else 6) else 9)
    val ordersPerPage = rowsPerColumn * columnCount
    // Ceiling division: 25 orders at 6 rows x 2 columns (12 per page) give 3 pages. An empty list
    // gives 0, raised to 1 so the modulo has a nonzero divisor.
    var pageCount = (orders.size + ordersPerPage - 1) / ordersPerPage
    if (pageCount < 1) {
        pageCount = 1
    }
    // A non-negative counter wraps onto the pages that exist now, so a shrinking list never leaves
    // the index past the last page.
    val pageIndex = (now % pageCount.toLong()).toInt()
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Board mode in landscape gets extra side padding. Call mode and stacked columns use none.
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(
                    start = sdp(if (!callMode && !vertical) 60 else 0),
                    end = sdp(if (!callMode && !vertical) 10 else 0),
                ),
            horizontalArrangement = Arrangement.spacedBy(sdp(if (vertical) 24 else if (callMode) 28 else 260)),
            verticalAlignment = Alignment.Top,
        ) {
            for (column in 0 until columnCount) {
                // Board mode in landscape gives each grid column a fixed 245 sdp. Otherwise the
                // columns share the width equally.
                val cellModifier = if (!callMode && !vertical) Modifier.width(sdp(245)) else Modifier.weight(1f)
                Column(cellModifier, verticalArrangement = Arrangement.spacedBy(rowGap), horizontalAlignment = Alignment.Start) {
                    // Index examples: call mode, 2 columns and 4 rows on page 1 put row 1, column
                    // 0 at 8 + 2 = 10. Board mode, 9 rows on page 0 puts column 1, row 0 at 9.
                    for (row in 0 until rowsPerColumn) {
                        // Call mode fills the page row by row, otherwise column by column.
                        val order = orders.getOrNull(
                            pageIndex * ordersPerPage +
                                if (callMode) row * columnCount + column else column * rowsPerColumn + row
                        )
                        // Past the end of the list nothing is drawn, and the column ends early on
                        // the last page.
                        if (order != null) {
                            // Keyed by orderId so a card's state follows its order when orders
                            // shift between slots. The card height excludes the gap because
                            // spacedBy adds it back.
                            androidx.compose.runtime.key(order.orderId) {
                                PickupBoardNumber(order, highlighted, callMode, color, Modifier.height(rowHeight - rowGap))
                            }
                        }
                    }
                }
            }
        }
        // The page indicator appears only outside call mode.
        if (!callMode) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = sdp(4)),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Decorative arrow with no content description, tinted with the column colour and
                // tilted 45 degrees.
                Icon(
                    painterResource(R.drawable.pickup_page_arrow),
                    null,
                    Modifier.size(sdp(40)).rotate(-45f),
                    color,
                )
                Spacer(Modifier.width(sdp(10)))
                // One-based for display, so page index 0 of 3 shows "1 / 3".
                Text(
                    text = "${pageIndex + 1} / $pageCount",
                    color = color,
                    fontSize = ssp(40),
                    fontFamily = PickupNumberFont,
                    lineHeight = ssp(48),
                )
            }
        }
    }
}

/** The interval at which the board's number grids turn to their next page. */
private const val PICKUP_PAGE_MILLIS = 10_000L

/** How long a pickup call's reminder stays over the board. */
private const val PICKUP_CALL_SHOW_MILLIS = 15_000L

/**
 * Advances the board's page counter once per [PICKUP_PAGE_MILLIS] while the page is at least
 * started; every tick also reruns the board refresh.
 */
private suspend fun tickWhileStarted(lifecycle: Lifecycle, now: MutableLongState) {
    // repeatOnLifecycle cancels the loop when the lifecycle falls below STARTED and reruns it on
    // return. The counter lives in state, so paging resumes from the same value, and the next step
    // comes a full interval later.
    lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        while (true) {
            delay(PICKUP_PAGE_MILLIS)
            // Each step advances to the next page, and the grid's modulo wraps it back to the
            // first.
            now.longValue = now.longValue + 1
        }
    }
}

/**
 * Splits the snapshot's orders into the preparing column (oldest first) and the ready column
 * (latest ready first); a ready order leaves the board [PickupScreenConfig.displayMinutes] after it
 * became ready, and 0 keeps it until the snapshot drops it.
 */
private fun refreshPickupBoard(
    snapshot: PickupSnapshot,
    config: PickupScreenConfig,
    content: MutableState<PickupBoardUiState>,
) {
    // Wall-clock time is compared with readyAt, so both must use the same epoch-millisecond base.
    val nowMillis = System.currentTimeMillis()
    // Five minutes gives 300,000 ms. Zero or a negative value disables the time limit in the
    // filter below.
    val displayMillis = config.displayMinutes * 60_000L
    // partition puts matching orders first, so ready takes the ready orders and waiting the rest.
    val (ready, waiting) = snapshot.orders.partition { it.ready }
    // A new state object is assigned every run, so readers of content recompose with the fresh
    // lists.
    content.value = PickupBoardUiState(
        waiting = waiting.sortedBy { it.createdAt },
        ready = ready
            .filter { displayMillis <= 0L || nowMillis - it.readyAt <= displayMillis }
            .sortedByDescending { it.readyAt },
    )
}

/**
 * While the page is started and this board is enabled, shows each pickup call of the board's shop
 * for [PICKUP_CALL_SHOW_MILLIS], one after another.
 */
private suspend fun observePickupCalls(
    lifecycle: Lifecycle,
    config: PickupScreenConfig,
    snapshot: PickupSnapshot,
    activeCall: MutableState<PickupCall?>,
) {
    // Cleared before the enabled check, so turning the board off also removes an overlay that is
    // showing.
    activeCall.value = null
    if (!config.enabled) return
    lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        // The collector suspends in delay, so the next call is handled only after the current
        // one's 15 seconds end.
        PickupRuntime.calls.collect { call ->
            if (call.shopId != snapshot.shopId) return@collect
            activeCall.value = call
            delay(PICKUP_CALL_SHOW_MILLIS)
            // Compared with ==, so the overlay is cleared only if it still holds this same call.
            if (activeCall.value == call) {
                activeCall.value = null
            }
        }
    }
}
