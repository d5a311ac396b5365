package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.ui.pickup.CoreEqualWidthSelectionGrid
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.ui.adapt.CoreAdaptiveSplitLayout
import com.selvero.xyxpos.core.ui.adapt.CorePortraitContentScope
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.pickup.PickupButtonStyle
import com.selvero.xyxpos.core.ui.pickup.PickupNumberFont
import com.selvero.xyxpos.core.ui.pickup.PickupOrange
import com.selvero.xyxpos.ordersystem.advertisement.R

@Composable
internal fun DiningQueueScreen(
    state: DiningQueuePageState,
    input: DiningQueueInput,
    compact: Boolean,
    onInput: (DiningQueueInput) -> Unit,
    onTake: () -> Unit,
    onQueue: (Int) -> Unit,
    onStart: () -> Unit,
    onPrompt: (String) -> Unit,
    onSelfService: () -> Unit,
    onRetry: () -> Unit,
    adaptive: Boolean,
    onBack: ((Boolean) -> Unit)?,
) {
    val snapshot = state.snapshot
    val portraitQueue = adaptive && isPortraitWindow()
    val handheldPortrait = portraitQueue && !compact
    // History hides the closed / main-POS notices, except on the handheld portrait entry
    val showHistory = state.history && !handheldPortrait
    // Once a config has loaded, later failures leave this false. On the closed page they show up
    // through refreshFailed and a retry row instead.
    val tempoUnavailable = state.loadFailed && !state.loaded
    val tempoLoading = !state.loaded && !tempoUnavailable
    // Both notices require that the queue is not accepting. While it accepts, invalidStatus stays
    // null even when not writable.
    val tempoUse = !state.writable && !snapshot.accepting && !showHistory
    // A queue that stopped accepting but still has waiting tickets is not treated as closed, so
    // those tickets stay visible.
    val tempoEnded = snapshot.accepting.not() && snapshot.waiting.isEmpty() && !showHistory
    // The first matching case wins. A config failure counts only before any successful load.
    // Because the use-main-POS case catches every non-writable, non-accepting state first, the
    // closed case is reached only when writable.
    val invalidStatus = when {
        tempoUnavailable -> R.string.queue_config_failed
        tempoLoading -> R.string.queue_loading
        tempoUse -> R.string.queue_use_main_pos
        tempoEnded -> R.string.queue_closed
        else -> null
    }
    // The handheld portrait entry always returns here. It receives invalidStatus itself instead of
    // the full-page status, and never reaches the split layout.
    if (handheldPortrait) {
        // rememberSaveable keeps this flag across configuration changes such as rotation, unlike
        // the remember calls elsewhere in this file.
        val entryToken = rememberSaveable { mutableStateOf(false) }
        CorePortraitContentScope(
            referenceWidth = 1032f,
            modifier = Modifier
                .fillMaxSize()
                .background(QueuePageBackground),
        ) {
            DiningQueueEntryContent(
                state = state,
                entryToken = entryToken,
                onBack = onBack,
                invalidStatus = invalidStatus,
                onStart = onStart,
                onRetry = onRetry,
                onSelfService = onSelfService,
                input = input,
                onInputChange = onInput,
                onTake = onTake,
                onQueue = onQueue,
                onPrompt = onPrompt,
            )
        }
        return
    }
    // Compact windows never get the full-page status. They keep the split layout, whose first slot
    // shows DiningQueueStatusPanel.
    if (!compact && invalidStatus != null) {
        QueueFullPageStatus(
            status = invalidStatus,
            state = state,
            onStart = onStart,
            onRetry = onRetry,
            onSelfService = if (adaptive) onSelfService else null,
        )
        return
    }
    CoreAdaptiveSplitLayout(
        if (portraitQueue) {
            Modifier
                .fillMaxSize()
                .background(QueuePageBackground)
                .padding(sdpAtLeast(8f, 20))
        } else {
            Modifier.fillMaxSize()
        },
        null,
        0.6845426f,
        1032f,
        if (compact) 0.20183486f else 0.37f,
        when {
            // portraitQueue is checked first, so an adaptive portrait window gets 44.dp even when
            // compact is also set.
            portraitQueue -> 44f
            compact && isPortraitWindow() -> 24f
            else -> 18f
        },
        null,
        {},
        {
            if (compact) {
                DiningQueueStatusPanel(
                    state = state,
                    onQueue = onQueue,
                    onPrompt = onPrompt,
                    onSelfService = onSelfService,
                    onStart = onStart,
                    onRetry = onRetry,
                )
            } else {
                QueueWelcome(
                    branchName = state.shopName,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        },
        {
            DiningQueueEntryPanel(
                state = state,
                input = input,
                compact = compact,
                onInputChange = onInput,
                onTake = onTake,
            )
        },
    )
}

@Composable
private fun QueueFullPageStatus(
    status: Int,
    state: DiningQueuePageState,
    onStart: () -> Unit,
    onRetry: () -> Unit,
    onSelfService: (() -> Unit)?,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White, RoundedCornerShape(10.sdp()))
            .verticalScroll(rememberScrollState())
            .padding(36.sdp()),
        verticalArrangement = Arrangement.spacedBy(28.sdp()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only the closed status gets the illustration and the start, self-service and retry
        // actions. Loading gets no button. Every other status gets a single retry.
        if (status == R.string.queue_closed) {
            QueueIllustration(
                drawableRes = R.drawable.queue_disabled,
                width = 480f,
                height = 320f,
            )
        }
        QueueText(
            text = stringResource(status),
            color = QueueInk,
            fontSize = 36.ssp(),
            fontWeight = FontWeight.Medium,
            maxLines = 3,
        )
        if (status == R.string.queue_closed) {
            QueueText(
                text = stringResource(R.string.queue_closed_hint),
                color = QueueMuted,
                fontSize = 22.ssp(),
                maxLines = 3,
            )
            DiningQueueButton(
                label = stringResource(R.string.queue_start),
                onClick = onStart,
                modifier = Modifier.widthIn(min = 300.sdp()),
                style = PickupButtonStyle.PRIMARY,
                enabled = !state.busy,
                height = 84f.sdp(),
            )
            onSelfService?.let { selfService ->
                DiningQueueButton(
                    label = stringResource(R.string.queue_self_service),
                    onClick = selfService,
                    enabled = !state.busy,
                )
            }
            // A failed refresh while closed keeps the closed page and adds a config-failed note
            // with a retry next to the start button.
            if (state.refreshFailed) {
                QueueText(
                    text = stringResource(R.string.queue_config_failed),
                    color = QueueMuted,
                    fontSize = 21.ssp(),
                )
                DiningQueueButton(
                    label = stringResource(R.string.core_common_retry),
                    onClick = onRetry,
                    modifier = Modifier.widthIn(min = sdpAtLeast(84f, 124)),
                )
            }
        } else if (status != R.string.queue_loading) {
            DiningQueueButton(
                label = stringResource(R.string.core_common_retry),
                onClick = onRetry,
                modifier = Modifier.widthIn(min = sdpAtLeast(84f, 124)),
            )
        }
    }
}

@Composable
private fun QueueIllustration(
    @DrawableRes drawableRes: Int,
    width: Float,
    height: Float,
) {
    val context = LocalContext.current
    // The drawable goes through Glide as an android.resource URI built from this package name and
    // the resource id.
    CoreGlideDrawableImage(
        "android.resource://${context.packageName}/$drawableRes",
        Modifier
            .width(width.sdp())
            .height(height.sdp()),
        null,
        Color.White,
    )
}

@Composable
private fun QueueWelcome(
    branchName: String,
    modifier: Modifier,
) {
    val portraitWindow = isPortraitWindow()
    // Badge text: initials of the first two words, or the first two characters
    val shortName = remember(branchName) {
        branchName.trim()
            .split(Regex("\\s+"), limit = 3)
            .let { words ->
                when {
                    words.size > 1 -> words.take(2).joinToString("") { it.take(1) }
                    else -> branchName.trim().take(2)
                }
            }.uppercase()
    }
    Column(
        modifier = modifier
            .background(Color.White, RoundedCornerShape(if (portraitWindow) 16.sdp() else 10.sdp()))
            .verticalScroll(rememberScrollState())
            .padding(
                horizontal = if (portraitWindow) 48.sdp() else 120.sdp(),
                vertical = if (portraitWindow) 24.sdp() else 60.sdp(),
            ),
        verticalArrangement = Arrangement.spacedBy(if (portraitWindow) 24.sdp() else 44.sdp()),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (portraitWindow) 172.sdp() else 260.sdp())
                .then(
                    if (portraitWindow) {
                        Modifier
                    } else {
                        // The tinted card background and its 36 padding apply only outside
                        // portrait. In portrait the row sits directly on the white column.
                        Modifier.background(Color(0xFFFFF6EF), RoundedCornerShape(24.sdp()))
                    },
                )
                .padding(if (portraitWindow) 0.sdp() else 36.sdp()),
            horizontalArrangement = Arrangement.spacedBy(if (portraitWindow) 28.sdp() else 32.sdp()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank branch name hides both the badge and the name line, leaving only the welcome
            // texts.
            if (branchName.isNotBlank()) {
                Box(
                    modifier = Modifier
                        .size(if (portraitWindow) 120.sdp() else 128.sdp())
                        .background(
                            PickupOrange,
                            RoundedCornerShape(if (portraitWindow) 35.sdp() else 37.sdp()),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    QueueText(
                        text = shortName,
                        color = Color.White,
                        fontSize = if (portraitWindow) 52.ssp() else 55.ssp(),
                        fontWeight = FontWeight.Bold,
                        maxLines = 3,
                        fontFamily = PickupNumberFont,
                    )
                }
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.sdp()),
                horizontalAlignment = Alignment.Start,
            ) {
                QueueText(
                    text = stringResource(R.string.queue_welcome),
                    color = QueueMuted,
                    fontSize = 26.ssp(),
                    fontWeight = FontWeight.Medium,
                )
                if (branchName.isNotBlank()) {
                    QueueText(
                        text = branchName,
                        color = QueueInk,
                        fontSize = 60.ssp(),
                        lineHeight = 84.ssp(),
                        fontWeight = FontWeight.Bold,
                        fontFamily = PickupNumberFont,
                    )
                }
                QueueText(
                    text = stringResource(R.string.queue_welcome_hint),
                    color = PickupOrange,
                    fontSize = if (portraitWindow) 26.ssp() else 30.ssp(),
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        // Portrait shows the three steps side by side without hints. The other layout stacks them
        // with their hints and adds the keep-receipt note.
        if (portraitWindow) {
            CoreEqualWidthSelectionGrid(
                items = listOf(
                    R.string.queue_guide_guests,
                    R.string.queue_guide_phone,
                    R.string.queue_guide_receipt,
                ).withIndex().toList(),
                columns = 3,
                horizontalSpacing = 16.sdp(),
            ) { (index, titleRes), cellModifier ->
                QueueWelcomeStep(index + 1, titleRes, null, cellModifier.fillMaxWidth())
            }
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(20.sdp()),
                horizontalAlignment = Alignment.Start,
            ) {
                QueueWelcomeStep(1, R.string.queue_guide_guests, R.string.queue_match_hint)
                QueueWelcomeStep(2, R.string.queue_guide_phone, R.string.queue_phone_hint)
                QueueWelcomeStep(3, R.string.queue_guide_receipt, R.string.queue_listen_hint)
            }
            QueueText(
                text = stringResource(R.string.queue_keep_receipt_hint),
                color = QueueMuted,
                fontSize = sspAtLeast(11f, 24),
            )
        }
    }
}

@Composable
private fun QueueWelcomeStep(
    index: Int,
    titleRes: Int,
    hintRes: Int?,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    // A null hint selects the smaller tile, with centred contents and no hint line.
    val compact = hintRes == null
    Row(
        modifier = modifier
            .heightIn(min = if (compact) 80.sdp() else 124.sdp())
            .background(QueueTile, RoundedCornerShape(if (compact) 16.sdp() else 18.sdp()))
            .padding(
                horizontal = if (compact) 16.sdp() else 24.sdp(),
                vertical = 8.sdp(),
            ),
        horizontalArrangement = Arrangement.spacedBy(
            if (compact) 14.sdp() else 28.sdp(),
            Alignment.CenterHorizontally.takeIf { compact } ?: Alignment.Start,
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(if (compact) 46.sdp() else 70.sdp())
                .background(QueueSoft, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            QueueText(
                text = index.toString(),
                color = PickupOrange,
                fontSize = if (compact) 26.ssp() else 32.ssp(),
                fontWeight = FontWeight.Medium,
            )
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(4.sdp()),
            horizontalAlignment = Alignment.Start,
        ) {
            QueueText(
                text = stringResource(titleRes),
                color = QueueInk,
                fontSize = if (compact) 24.ssp() else 28.ssp(),
                fontWeight = FontWeight.Medium,
            )
            hintRes?.let {
                QueueText(
                    text = stringResource(it),
                    color = QueueMuted,
                    fontSize = 22.ssp(),
                )
            }
        }
    }
}

@Composable
internal fun queueParty(ticket: DiningQueueTicket): String =
    stringResource(R.string.queue_party, ticket.queueName, ticket.guests)
