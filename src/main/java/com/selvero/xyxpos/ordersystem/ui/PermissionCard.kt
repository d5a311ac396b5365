/*
 * Builds the Compose permission screen: PermissionPage stacks a header, a status banner, a
 * scrollable grid of PermissionCard items placed by PermissionGrid's own measure policy, and the
 * buttons from PermissionActions. Each card maps an Android permission string to a localized name
 * and description, and reports its own request through onRequestPermission with that string. The
 * page's request-all, settings and continue callbacks pass straight down to
 * PermissionActionButtons. compactSingle forces a single grid column and also switches the actions
 * from a stacked column to one row with return labelling. resumePendingInitialImport is separate:
 * it resumes an initial import off the main thread and calls launchLogin when that reports a start
 * or the read fails.
 */
package com.selvero.xyxpos.ordersystem.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.CorePortraitContentScope
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.ordersystem.advertisement.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import kotlin.coroutines.cancellation.CancellationException

/**
 * Decides only how the action buttons are sized and arranged. The same content lambda is emitted
 * in either container, so PermissionActionButtons decides which buttons exist: in compactSingle
 * mode they sit side by side in a Row, otherwise they stack at full width in a Column.
 */
@Composable
fun PermissionActions(
    granted: Boolean,
    showSettings: Boolean,
    compactSingle: Boolean,
    onRequestAllPermissions: () -> Unit,
    onOpenAppSettings: () -> Unit,
    onContinue: () -> Unit,
    continueEnabled: Boolean = granted
) {
    // Used only by the stacked branch, where each button spans the column width.
    val buttonModifier = Modifier.fillMaxWidth().heightIn(min = sdpAtLeast(52f, 72))
    // Both colours come from the same Techmag.openingText() value, and compactSingle doubles as
    // returnMode, so the compact layout also relabels the continue button.
    val content: @Composable (Modifier) -> Unit = { modifier ->
        PermissionActionButtons(
            granted = granted,
            showSettings = showSettings,
            accentColor = Techmag.openingText(),
            headOfficeColor = Techmag.openingText(),
            onRequestAllPermissions = onRequestAllPermissions,
            onOpenAppSettings = onOpenAppSettings,
            onContinue = onContinue,
            modifier = modifier,
            continueEnabled = continueEnabled,
            returnMode = compactSingle
        )
    }

    if (compactSingle) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(sdpAtLeast(10f, 16)),
            verticalAlignment = Alignment.Top
        ) {
            // Every button receives this same modifier, so weight(1f) splits the row equally among
            // however many buttons are shown: two without the settings button, three with it.
            content(
                Modifier
                    .weight(1f)
                    .heightIn(min = sdpAtLeast(52f, 72))
            )
        }
    } else {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(sdpAtLeast(8f, 12)),
            horizontalAlignment = Alignment.Start
        ) {
            content(buttonModifier)
        }
    }
}

/**
 * Shows one permission's name, explanation and status from state and holds no state itself, so the
 * status text changes only when the caller passes a new PermissionUiState.
 */
@Composable
fun PermissionCard(
    state: PermissionUiState,
    modifier: Modifier = Modifier,
    onRequestPermission: () -> Unit
) {
    val isGranted = state.granted
    val permission = state.permission
    val spacing7 = sdpAtLeast(5f, 8)
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .heightIn(min = sdpAtLeast(96f, 132))
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(sdpAtLeast(10f, 16)))
                .padding(sdpAtLeast(14f, 18)),
        verticalArrangement = Arrangement.spacedBy(spacing7),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text =
                when (permission) {
                    // Known permissions get a localized name; any other string falls through to
                    // else and is displayed verbatim as the raw permission string.
                    android.Manifest.permission.BLUETOOTH_SCAN -> stringResource(R.string.permission_name_bluetooth_scan)
                    android.Manifest.permission.BLUETOOTH_CONNECT -> stringResource(R.string.permission_name_bluetooth_connect)
                    android.Manifest.permission.ACCESS_FINE_LOCATION -> stringResource(R.string.permission_name_fine_location)
                    android.Manifest.permission.ACCESS_COARSE_LOCATION -> stringResource(R.string.permission_name_coarse_location)
                    android.Manifest.permission.READ_EXTERNAL_STORAGE -> stringResource(R.string.permission_name_storage_read)
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE -> stringResource(R.string.permission_name_storage_write)
                    android.Manifest.permission.READ_PHONE_STATE -> stringResource(R.string.permission_name_phone_state)
                    android.Manifest.permission.READ_MEDIA_IMAGES -> stringResource(R.string.permission_name_media_images)
                    android.Manifest.permission.READ_MEDIA_VIDEO -> stringResource(R.string.permission_name_media_video)
                    android.Manifest.permission.READ_MEDIA_AUDIO -> stringResource(R.string.permission_name_media_audio)
                    android.Manifest.permission.POST_NOTIFICATIONS -> stringResource(R.string.permission_name_notification)
                    android.Manifest.permission.CAMERA -> stringResource(R.string.permission_name_camera)
                    android.Manifest.permission.RECORD_AUDIO -> stringResource(R.string.permission_name_record_audio)
                    android.Manifest.permission.MANAGE_EXTERNAL_STORAGE -> stringResource(R.string.permission_name_all_files)
                    else -> permission
                },
            fontSize = ssp(22),
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            text =
                stringResource(
                    when (permission) {
                        // Descriptions cover the same fourteen permissions as the names, but an
                        // unknown permission gets the shared permission_description_other text
                        // instead of its raw string.
                        android.Manifest.permission.BLUETOOTH_SCAN -> R.string.permission_description_bluetooth_scan
                        android.Manifest.permission.BLUETOOTH_CONNECT -> R.string.permission_description_bluetooth_connect
                        android.Manifest.permission.ACCESS_FINE_LOCATION -> R.string.permission_description_fine_location
                        android.Manifest.permission.ACCESS_COARSE_LOCATION -> R.string.permission_description_coarse_location
                        android.Manifest.permission.READ_EXTERNAL_STORAGE -> R.string.permission_description_storage_read
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE -> R.string.permission_description_storage_write
                        android.Manifest.permission.READ_PHONE_STATE -> R.string.permission_description_phone_state
                        android.Manifest.permission.READ_MEDIA_IMAGES -> R.string.permission_description_media_images
                        android.Manifest.permission.READ_MEDIA_VIDEO -> R.string.permission_description_media_video
                        android.Manifest.permission.READ_MEDIA_AUDIO -> R.string.permission_description_media_audio
                        android.Manifest.permission.POST_NOTIFICATIONS -> R.string.permission_description_notification
                        android.Manifest.permission.CAMERA -> R.string.permission_description_camera
                        android.Manifest.permission.RECORD_AUDIO -> R.string.permission_description_record_audio
                        android.Manifest.permission.MANAGE_EXTERNAL_STORAGE -> R.string.permission_description_all_files
                        else -> R.string.permission_description_other
                    }
                ),
            fontSize = sspAtLeast(8f, 16),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Takes whatever height is left, so the status and button sit at the bottom of the card
        // when its content is shorter than the card's minimum height.
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text =
                if (isGranted) {
                    stringResource(R.string.permission_status_granted)
                } else {
                    stringResource(R.string.permission_status_denied)
                },
            fontSize = ssp(18),
            fontWeight = FontWeight.Medium,
            color = if (isGranted) Color(0xFF15803D) else MaterialTheme.colorScheme.error
        )
        // The request button stays clickable even when the permission is already granted; it
        // always calls onRequestPermission for this card.
        OutlinedButton(
            onClick = onRequestPermission,
            contentPadding =
                PaddingValues(
                    horizontal = sdp(24f),
                    vertical = sdp(8f)
                )
        ) {
            Text(
                text = stringResource(R.string.permission_request),
                style = Techmag.bodyMedium(),
                color = Techmag.openingText()
            )
        }
    }
}

/**
 * Lays out one PermissionCard per item in a fixed number of columns inside a vertically scrolling
 * Layout, so every card is composed and measured on each pass, not only the visible ones.
 */
@Composable
fun PermissionGrid(
    items: List<PermissionUiState>,
    columnCount: Int,
    onRequestPermission: (String) -> Unit,
    modifier: Modifier
) {
    val gap = sdpAtLeast(10f, 14)
    val scrollState = rememberScrollState()
    // Remembered per columnCount and gap, so the policy and the values it captures are recreated
    // only when one of them changes.
    val measurePolicy =
        remember(columnCount, gap) {
            // Places the cards row by row, columnCount per row, separated by gap.
            MeasurePolicy { measurables, constraints ->
                check(columnCount > 0) { "columnCount must be positive" }

                // Children get the column width as their maximum and no minimum, so a card that
                // fills its width takes the whole cell and long text wraps inside it; cellWidth
                // below decides x positions.
                val columnWidth =
                    ((constraints.maxWidth - gap.roundToPx() * (columnCount - 1)) / columnCount).coerceAtLeast(0)
                // Worked example: maxWidth 1000 px, gap 14 px and columnCount 2 give (1000 - 14) /
                // 2 = 493 px per column; integer division drops any remainder. maxHeight is kept
                // from the incoming constraints, which are unbounded in height under
                // verticalScroll.
                val childConstraints =
                    constraints.copy(
                        minWidth = 0,
                        minHeight = 0,
                        maxWidth = columnWidth
                    )

                // chunked splits the children into rows of columnCount, and the last row may be
                // shorter: 5 cards in 2 columns give rows of 2, 2 and 1. chunked never yields an
                // empty row, so maxOf below always has an element.
                val rows =
                    measurables.chunked(columnCount).map { rowMeasurables ->
                        rowMeasurables.map { measurable ->
                            measurable.measure(childConstraints)
                        }
                    }

                val rowGapPx = gap.roundToPx()
                // Height is the tallest card of each row plus one gap between consecutive rows:
                // rows of 200, 180 and 220 px with a 14 px gap total 600 + 28 = 628. With no items
                // the sum is 0 and the gap count is coerced from -1 to 0, so the grid is 0 px
                // tall.
                val totalHeight =
                    rows.sumOf { row ->
                        row.maxOf { placeable -> placeable.height }
                    } + rowGapPx * (rows.size - 1).coerceAtLeast(0)

                layout(
                    width = constraints.maxWidth,
                    height = totalHeight
                ) {
                    val resolvedRowGap = gap.roundToPx()
                    val cellSpacing = resolvedRowGap
                    // Repeats the columnWidth formula without coerceAtLeast; with the example
                    // numbers the second column starts at x = 1 × (493 + 14) = 507.
                    val cellWidth = (constraints.maxWidth - cellSpacing * (columnCount - 1)) / columnCount
                    var y = 0

                    // Cards shorter than their row stay top-aligned in their cell, and the next
                    // row starts below the tallest card plus the gap. The gap added after the last
                    // row only advances y and does not change the reported height.
                    rows.forEach { row ->
                        val rowHeight = row.maxOf { placeable -> placeable.height }

                        // placeRelative mirrors x in right-to-left layouts, so column 0 sits at
                        // the right edge there.
                        row.forEachIndexed { column, placeable ->
                            placeable.placeRelative(
                                x = column * (cellWidth + cellSpacing),
                                y = y
                            )
                        }

                        y += rowHeight + resolvedRowGap
                    }
                }
            }
        }
    Layout(
        modifier = modifier.verticalScroll(scrollState, enabled = true),
        measurePolicy = measurePolicy,
        content = {
            items.forEach { item ->
                key(item.permission) {
                    // key(item.permission) ties each card's composition to its permission string
                    // rather than its position when the list reorders. The callback closes over
                    // item, so each card reports its own permission.
                    PermissionCard(
                        state = item,
                        onRequestPermission = { onRequestPermission(item.permission) }
                    )
                }
            }
        }
    )
}

/**
 * allGranted drives the banner text and colour and disables the request-all button.
 * continueEnabled defaults to it, but callers can enable continuing independently.
 */
@Composable
fun PermissionPage(
    items: List<PermissionUiState>,
    allGranted: Boolean,
    onRequestAll: () -> Unit,
    onOpenSettings: () -> Unit,
    onContinue: () -> Unit,
    showSettings: Boolean,
    compactSingle: Boolean,
    onRequestPermission: (String) -> Unit,
    continueEnabled: Boolean = allGranted
) {
    CorePortraitContentScope(
        referenceWidth = 640f
    ) {
        // From top to bottom the column holds the header, banner, weighted grid box and actions.
        // Only the box is weighted, so the actions stay at the bottom and the grid scrolls within
        // the remaining height. The banner starts centred with bannerLineCount 0; onTextLayout
        // then stores the real line count, and once that exceeds one the next recomposition
        // switches it to start alignment.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
            content = {
                Spacer(modifier = Modifier.height(sdpAtLeast(8f, 12)))

                Text(
                    text = stringResource(R.string.permission_header_title),
                    style = Techmag.headlineMedium()
                )

                Spacer(modifier = Modifier.height(sdp(4f)))

                Text(
                    text = stringResource(R.string.permission_header_subtitle),
                    style = Techmag.bodyMedium()
                )

                Spacer(modifier = Modifier.height(sdpAtLeast(10f, 14)))

                var bannerLineCount by remember { mutableIntStateOf(0) }
                Text(
                    text =
                        if (allGranted) {
                            stringResource(R.string.permission_banner_granted)
                        } else {
                            stringResource(R.string.permission_banner_pending)
                        },
                    style = Techmag.bodyMedium(),
                    color = if (allGranted) Color(0xFF56D37D) else Techmag.openingDanger(),
                    textAlign = if (bannerLineCount > 1) TextAlign.Start else TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                    overflow = TextOverflow.Ellipsis,
                    onTextLayout = { result ->
                        bannerLineCount = result.lineCount
                    }
                )

                Spacer(modifier = Modifier.height(sdpAtLeast(10f, 14)))

                BoxWithConstraints(
                    modifier = Modifier.weight(1f).fillMaxWidth()
                ) {
                    // Worked cases: compactSingle, or a width under 720 dp, gives 1 column. At 900
                    // dp, 2 items give 2, 1 item gives 1, and 0 items are coerced to 1, so the
                    // grid's check(columnCount > 0) holds. Three or more items give 2.
                    val columnCount =
                        when {
                            compactSingle || maxWidth < 720.dp -> 1
                            items.size <= 2 -> items.size.coerceAtLeast(1)
                            else -> 2
                        }

                    PermissionGrid(
                        items = items,
                        columnCount = columnCount,
                        onRequestPermission = onRequestPermission,
                        modifier = Modifier.fillMaxSize()
                    )
                }

                Spacer(modifier = Modifier.height(sdpAtLeast(10f, 14)))

                PermissionActions(
                    granted = allGranted,
                    showSettings = showSettings,
                    compactSingle = compactSingle,
                    onRequestAllPermissions = onRequestAll,
                    onOpenAppSettings = onOpenSettings,
                    onContinue = onContinue,
                    continueEnabled = continueEnabled
                )
            }
        )
    }
}

/**
 * Returns whether launchLogin was called. A true result from resume, or any non-cancellation
 * exception while reading, leads to launchLogin; false returns without launching.
 */
suspend fun resumePendingInitialImport(
    activity: PermissionActivity,
    token: ShopDataScopeToken,
    launchLogin: () -> Unit
): Boolean {
    val started =
        try {
            // The resume call runs on Dispatchers.IO. The function suspends until it finishes,
            // then continues on the caller's context, so launchLogin runs there.
            withContext(Dispatchers.IO) {
                UtilInitialImportCoordinator.resume(activity, token)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            CoreLogger.e(
                "StartupInitialImport",
                "读取首次初始化责任失败，返回激活恢复页 token=$token",
                error
            )
            // Before falling back to true, the coroutine must still be active and the token must
            // pass ShopDataScope.requireUnchanged; a cancellation here throws instead of producing
            // true.
            currentCoroutineContext().ensureActive()
            ShopDataScope.requireUnchanged(token)
            // A failed read falls back to the activation recovery page.
            true
        }

    // The same two checks run on every path that reaches here, so launchLogin is called only after
    // ensureActive and requireUnchanged(token) have both returned.
    currentCoroutineContext().ensureActive()

    ShopDataScope.requireUnchanged(token)
    if (started) {
        launchLogin()
    }
    return started
}

/**
 * The three actions of the permission page: ask for every missing permission, open the app's
 * settings (only while [showSettings]) and continue (labelled return in [returnMode]), enabled by
 * [continueEnabled]: once the required permissions are granted, or always in review mode.
 */
@Composable
fun PermissionActionButtons(
    granted: Boolean,
    showSettings: Boolean,
    accentColor: Color,
    headOfficeColor: Color,
    onRequestAllPermissions: () -> Unit,
    onOpenAppSettings: () -> Unit,
    onContinue: () -> Unit,
    modifier: Modifier,
    continueEnabled: Boolean = granted,
    returnMode: Boolean = false
) {
    // Disabled once granted is true, so request-all is offered only while granted is false.
    androidx.compose.material3.Button(
        onClick = onRequestAllPermissions,
        modifier = modifier,
        enabled = !granted,
        colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = accentColor)
    ) {
        Text(text = stringResource(R.string.permission_request), fontSize = ssp(22))
    }
    // When showSettings is false the settings button is left out entirely rather than disabled,
    // which changes how many buttons share the compact row.
    if (showSettings) {
        OutlinedButton(onClick = onOpenAppSettings, modifier = modifier) {
            Text(text = stringResource(R.string.core_base_settings), color = headOfficeColor, fontSize = ssp(22))
        }
    }
    // Enablement here is independent of the request button: both are enabled at once when
    // continueEnabled is true while granted is false.
    androidx.compose.material3.Button(onClick = onContinue, modifier = modifier, enabled = continueEnabled) {
        Text(text = stringResource(if (returnMode) R.string.permission_return else R.string.permission_continue), fontSize = ssp(22))
    }
}
