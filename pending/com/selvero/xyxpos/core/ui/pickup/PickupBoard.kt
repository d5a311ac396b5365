package com.selvero.xyxpos.core.ui.pickup

import com.selvero.xyxpos.core.ui.pickup.CoreEqualWidthSelectionGrid
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import android.content.res.Configuration
import android.os.LocaleList
import android.widget.ImageView
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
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
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.diningqueue.DiningQueueTextStyle
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.core.ui.widght.CoreDropdownMenu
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
        // Matching is by enum name against config.language, so an unknown, misspelled or null
        // language falls back to English rather than failing.
        val appLanguage = AppLanguage.supportedLanguages.find { it.name == contentLanguage }
            ?: AppLanguage.ENGLISH
        val resources = context.resources
        val baseConfig = resources.configuration
        val overrideConfig = Configuration(baseConfig)
        // requireNotNull throws if the resolved language, including the English fallback, carries
        // no locale, so every entry in supportedLanguages must define one. Locale.ROOT is listed
        // second so that strings missing for the chosen locale resolve from the default resources.
        val locale = requireNotNull(appLanguage.locale)
        val nonNullLocale = locale
        val array = arrayOf(nonNullLocale, Locale.ROOT)
        overrideConfig.setLocales(LocaleList(*array))
        context.createConfigurationContext(overrideConfig)
    }
    val resources2 = localizedContext.resources
    val localizedConfiguration = resources2.configuration
    // Configuration reports layout direction as 1 for right-to-left, so the board mirrors for an
    // RTL board language even when the device itself is LTR.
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
        // The warm tint fades to white over the top 21.927% of the height, and the rest stays
        // white. The call reminder card uses the same stops.
        Brush.verticalGradient(
            0f to Color(0xFFFCEAD5),
            0.21927f to Color.White,
            1f to Color.White
        )
    } else {
        // A two-stop gradient of one colour keeps both branches a Brush for the same background
        // call.
        Brush.verticalGradient(
            colors = listOf(Color(0xFF1F1F1F), Color(0xFF1F1F1F))
        )
    }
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
        val rawFontScale = currentComposeAutoSize().fontScaleFactor * LocalDensity.current.fontScale
        // The scale is clamped to at least 1, so rows never shrink below design height but can
        // grow. For example, a raw 0.85 becomes 1, and a raw 1.3 makes a normal-mode row 92 × 1.3
        // = 119.6 sdp.
        val fontScale = if (rawFontScale < 1f) 1f else rawFontScale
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
        // weight(1f) gives the number grid only the height left between the divider and the
        // reminder text. The grid can therefore measure how many rows fit within bounded
        // constraints.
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
    val content = remember { mutableStateOf(PickupBoardUiState(emptyList(), emptyList())) }
    val now = remember { mutableLongStateOf(0L) }
    val activeCall = remember { mutableStateOf<PickupOrder?>(null) }
    CoreLaunchedEffect(lifecycle) {
        tickWhileStarted(lifecycle, now)
    }
    // Keying on now.longValue reruns the refresh on every tick from the lifecycle effect, so
    // orders older than displayMinutes drop off without a new snapshot arriving.
    CoreLaunchedEffect(snapshot, config.displayMinutes, now.longValue) {
        refreshPickupBoard(snapshot, config, content)
    }
    // The call observer restarts whenever the shop, device serial or enabled flag changes.
    // Switching the board off tears down the old subscription.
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
    // In call mode a split order outside the highlighted column stacks its NO. badge under the
    // number, aligned to the end. The number therefore keeps the full row width.
    if (callMode && !highlighted && order.splitSequence > 0) {
        Column(
            modifier = modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start
        ) {
            CoreAutoSizeText(
                text = Preconditions.callNumber(orderId, deskName, takeNo, orderSn),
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
        // This early return keeps split orders from also being drawn by the row layout below.
        return
    }
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(
            sdp(if (callMode && highlighted) 16 else 4),
            if (callMode && highlighted) Alignment.CenterHorizontally else Alignment.Start
        ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CoreAutoSizeText(
            text = Preconditions.callNumber(orderId, deskName, takeNo, orderSn),
            modifier = Modifier.weight(1f, fill = false),
            color = color,
            fontSize = ssp(if (callMode) if (highlighted) 64 else 44 else 60),
            minFontSize = sspAtLeast(8f, 8),
            fontWeight = FontWeight.Medium,
            textAlign = if (callMode && highlighted) TextAlign.Center else TextAlign.Start,
            minLines = 1,
            style = TextStyle(
                fontFamily = PickupNumberFont,
                lineHeight = ssp(if (callMode && highlighted) 100 else if (callMode) 84 else 72)
            )
        )
        PickupSplitBadge(
            splitSequence = order.splitSequence,
            color = color,
            modifier = Modifier.align(Alignment.Bottom)
        )
        // 按订单来源或类型显示渠道图标。
        val badgeRes = when {
            // The source check comes first, so a GRABFOOD order that is also DINE_IN shows the
            // Grab icon, not the table icon.
            order.orderSource == "GRABFOOD" -> R.drawable.pickup_grab
            order.orderType == "DINE_IN" -> R.drawable.pickup_table
            else -> null
        }
        // Channel icons appear only in the highlighted column, and only for those two kinds of
        // order.
        if (highlighted && badgeRes != null) {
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
        // Portrait windows use 88% of the width, the compact landscape layout uses a fixed 506 sdp
        // card, and the full landscape layout uses 77.5% of the width.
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
            // In portrait the line height is left unspecified, so it follows the auto-sized font.
            // In landscape a fixed height matches the default size.
            val lineHeight = if (isPortraitWindow()) {
                TextUnit.Unspecified
            } else {
                ssp(if (fullLayout) 168 else 72)
            }
            val style = TextStyle(
                fontFamily = PickupNumberFont,
                lineHeight = lineHeight
            )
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
fun PickupDialogFrame(
    title: String,
    description: String,
    width: Float,
    height: Float,
    busy: Boolean,
    onDismiss: () -> Unit,
    scrollable: Boolean = false,
    horizontalPadding: Float = 48f,
    topPadding: Float = 28f,
    bottomPadding: Float = 28f,
    descriptionLineHeight: Float = 34f,
    sectionSpacing: Float = 24f,
    queueStyle: Boolean = false,
    titleFontSize: Int = 34,
    titleFontWeight: FontWeight = FontWeight.Bold,
    actions: @Composable () -> Unit,
    content: @Composable () -> Unit
) {
    // 处理中时忽略关闭请求。
    val dismiss = remember(busy, onDismiss) { { if (!busy) onDismiss() } }
    PickupDialogHost(dismiss) {
        PickupDialogCard(
            busy, onDismiss, queueStyle, width, height, horizontalPadding, topPadding, scrollable,
            bottomPadding, content, descriptionLineHeight, sectionSpacing, actions, title, titleFontSize,
            titleFontWeight, description
        )
    }
}

@Composable
fun PickupDialogHost(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // 预览模式下直接绘制内容，不弹出对话框。
    if (LocalInspectionMode.current) {
        content()
    } else {
        AutoSizeDialog(onDismiss, content = content)
    }
}

@Composable
fun PickupEnableChoices(
    enabled: Boolean?,
    onEnabled: (Boolean) -> Unit,
    modifier: Modifier,
    editable: Boolean,
    style: TextStyle?
) {
    // This shows two equal-width options, true then false, in one row. A null enabled value,
    // meaning mixed, leaves neither option selected.
    CoreEqualWidthSelectionGrid(listOf(true, false), 2, modifier, sdp(16)) { option ->
        PickupEnableChoiceItem(option, style, enabled, editable, onEnabled)
    }
}

@Composable
fun PickupLanguageSelector(
    language: String?,
    onLanguage: (String) -> Unit,
    modifier: Modifier,
    editable: Boolean,
    style: TextStyle?
) {
    val expanded = remember { mutableStateOf(false) }
    Box(modifier) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (style == null) sdpAtLeast(44f, 64) else sdp(64)),
            shape = if (style == null) RoundedCornerShape(sdp(32)) else CircleShape,
            color = Color.White,
            border = BorderStroke(sdp(1), Color(0xFFE4E4E4))
        ) {
            PickupLanguageField(editable, expanded, language, style)
        }
        // The menu is hidden when the field is not editable, even if expanded is still true.
        CoreDropdownMenu(expanded.value && editable, { expanded.value = false }) {
            PickupLanguageMenuItems(language, onLanguage, style, expanded)
        }
    }
}

@Composable
fun PickupLayoutChoice(
    layout: PickupLayout,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    previewImage: Int?,
    queueStyle: Boolean
) {
    Surface(
        modifier = modifier.heightIn(min = sdp(164)),
        shape = RoundedCornerShape(sdp(16)),
        color = if (selected) Color(0xFFFFF6EF) else Color.White,
        border = BorderStroke(
            sdp(if (!selected) 1 else 2),
            if (selected) PickupOrange else Color(0xFFE4E4E4)
        )
    ) {
        PickupLayoutChoiceContent(enabled, onClick, queueStyle, layout, selected, previewImage)
    }
}

@Composable
fun PickupScreenSettingsDialog(
    list: List<PickupScreenConfig>,
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
    diningQueue: Boolean = false,
    save: suspend (List<PickupScreenConfig>) -> Unit
) {
    // configs holds the edits in progress, and originalConfigs keeps the last list received as a
    // baseline. Both are re-synced when list changes.
    val configs = remember { mutableStateOf(list) }
    val originalConfigs = remember { mutableStateOf(list) }
    // An empty list starts with nothing selected, which makes every field read-only through
    // canEdit.
    val selectedSns = remember {
        mutableStateOf(list.firstOrNull()?.let { setOf(it.sn) } ?: emptySet())
    }
    val saving = remember { mutableStateOf(false) }
    val expanded = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    CoreLaunchedEffect(list) {
        syncSettingsConfigs(list, originalConfigs, configs, selectedSns)
    }
    val selectedConfigs = configs.value.filter { selectedSns.value.contains(it.sn) }
    // 多台设备同时选中时，取值不一致的字段为 null。
    val enabled = selectedConfigs.map { it.enabled }.distinct().singleOrNull()
    val voice = selectedConfigs.map { it.voice }.distinct().singleOrNull()
    val language = selectedConfigs.map { it.language }.distinct().singleOrNull()
    val layout = selectedConfigs.map { it.layout }.distinct().singleOrNull()
    val canEdit = !saving.value && selectedSns.value.isNotEmpty()
    // A single device never counts as mixed, so the mixed description appears only when two or
    // more selected devices disagree on enabled, voice, language or layout.
    val mixed = selectedConfigs.size > 1 && (enabled == null || voice == null || language == null || layout == null)
    val textStyle = if (diningQueue) DiningQueueTextStyle else null
    val title = stringResource(
        if (diningQueue) R.string.dining_queue_screen_settings else R.string.pickup_screen_settings
    )
    val description = stringResource(
        if (mixed) {
            R.string.pickup_mixed
        } else if (diningQueue) {
            R.string.dining_queue_screen_description
        } else {
            R.string.pickup_screen_description
        }
    )
    PickupDialogFrame(
        title = title,
        description = description,
        width = 1120f,
        height = 1000f,
        busy = saving.value,
        onDismiss = onDismiss,
        scrollable = true,
        descriptionLineHeight = if (diningQueue) 36f else 34f,
        queueStyle = diningQueue,
        actions = {
            PickupScreenSettingsActions(
                onDismiss, diningQueue, textStyle, context, list, scope, save, onSaved, saving,
                errorMessage, configs
            )
        },
        content = {
            PickupScreenSettingsFields(
                textStyle, diningQueue, canEdit, selectedConfigs, enabled, configs, selectedSns, voice,
                language, saving, errorMessage, layout, expanded
            )
        }
    )
}

// 对当前选中的设备配置逐个应用修改。
fun updateSelectedConfigs(
    configs: MutableState<List<PickupScreenConfig>>,
    selectedSns: MutableState<Set<String>>,
    transform: (PickupScreenConfig) -> PickupScreenConfig
) {
    // Unselected configs pass through unchanged and the order is kept. Assigning a new list,
    // rather than mutating the old one, is what triggers recomposition.
    configs.value = configs.value.map { config ->
        if (selectedSns.value.contains(config.sn)) transform(config) else config
    }
}

@Composable
fun PickupSplitBadge(splitSequence: Int, color: Color, modifier: Modifier) {
    // A splitSequence of zero or below draws nothing, so only positive values mark a split order.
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
