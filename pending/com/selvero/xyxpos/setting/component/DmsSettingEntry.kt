/*
 * Builds settings-screen rows in Compose: an entry that opens the DMS screen, the KDS pickup-call
 * section, a pending-print-tasks button with its dialog, a generic row of selectable chips, a
 * device card, and the home background and menu card style rows. The pickup section combines two
 * sources: the shop's local preferences and voice config, loaded once per shop binding, and the
 * live PickupRuntime snapshot. It shows rows based on both, and sends every change through one
 * guarded `run` helper, so only one save is in flight at a time. The appearance rows read their
 * stores' state flows, and each asks its store to load before the user can act.
 */
@file:JvmMultifileClass
@file:JvmName("DmsSettingEntryKt")

package com.selvero.xyxpos.setting.component

import com.selvero.xyxpos.core.ui.authorization.CoreEqualWidthSelectionText
import com.selvero.xyxpos.core.ui.pickup.CoreEqualWidthSelectionGrid
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.authorizedSuspendingAction
import com.selvero.xyxpos.core.dms.CoreDmsIcon
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.pickup.PickupKdsPreferences
import com.selvero.xyxpos.core.pickup.PickupJson
import com.selvero.xyxpos.core.pickup.PickupLocalSettings
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.ui.adapt.currentComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.background.AppBackgroundStore
import com.selvero.xyxpos.core.ui.card.AppMenuCardStyle
import com.selvero.xyxpos.core.ui.card.AppMenuCardStyleStore
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.pickup.PickupScreenSettingsDialog
import com.selvero.xyxpos.core.ui.theme.BrandOrange
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import com.selvero.xyxpos.core.ui.widght.CoreEqualWidthSelectionText
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.SettingDeviceCardUiState
import com.selvero.xyxpos.setting.bean.SettingDisplayModeUiState
import com.selvero.xyxpos.setting.bean.SettingInfoNoticeUiState
import com.selvero.xyxpos.setting.bean.SettingNavigationItemUiState
import com.selvero.xyxpos.setting.bean.SettingOptionGroupUiState
import com.selvero.xyxpos.setting.bean.SettingOptionUiState
import com.selvero.xyxpos.setting.bean.SettingRowUiState
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import com.selvero.xyxpos.setting.dialog.KdsPickupSelectionDialog
import com.selvero.xyxpos.setting.dialog.PendingPrintTasksDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun DmsSettingEntry() {
    // Captured here so the click lambda can start the DMS screen from this composition's context.
    val context = LocalContext.current
    SettingListRowItem(
        row = SettingRowUiState(
            title = stringResource(R.string.core_dms_name),
            showChevron = true,
        ),
        onClick = { XYXCMainActivity.launchDmsMain(context) },
        trailing = {
            CoreDmsIcon()
        },
    )
}

// The shop's stored KDS pickup preferences ("kds:<shopId>", written by PickupLocalSettings.saveKds);
// without a stored entry, the values the parser gives for missing keys.
private suspend fun loadKdsPreferences(context: Context, token: ShopDataScopeToken): PickupKdsPreferences =
    withContext(Dispatchers.IO) {
        PickupLocalSettings.preferences(context).getString("kds:${token.shopId}", null)
            ?.let(PickupJson::kdsPreferences)
            ?: PickupKdsPreferences(manualEnabled = false, lastAutoRule = "ORDER_READY", screenSns = emptySet())
    }

/**
 * Each piece of local state below is keyed on bindingGeneration, so a shop rebind resets them all
 * to null or false and re-runs the load effect. Until that load finishes, every row that depends
 * on preferences shows the reading or failed text and stays disabled.
 */
@Composable
fun KdsPickupSettingsSection() {
    val context = LocalContext.current
    val bindingGeneration by ShopDataScope.bindingGenerationState.collectAsStateWithLifecycle()
    // Read again on each recomposition; null means no shop is bound, and then the load effect,
    // `run` and every save do nothing.
    val ownerToken = ShopDataScope.captureTokenOrNull()
    val snapshot by PickupRuntime.snapshot.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var preferences by remember(bindingGeneration) { mutableStateOf<PickupKdsPreferences?>(null) }
    var config by remember(bindingGeneration) { mutableStateOf<PickupScreenConfig?>(null) }
    var loadPending by remember(bindingGeneration) { mutableStateOf(false) }
    var picker by remember(bindingGeneration) { mutableStateOf<KdsPickupPicker?>(null) }
    var screenDialog by remember(bindingGeneration) { mutableStateOf(false) }
    var localSettingsLoadFailed by remember(bindingGeneration) { mutableStateOf(false) }
    // Wraps each save so it runs through the owner token's authorization check rather than being
    // invoked directly.
    val authorizedAction = authorizedSuspendingAction(ownerToken) { action: suspend () -> Unit -> action() }
    CoreLaunchedEffect(bindingGeneration) {
        // Without a token, preferences stay null and the section keeps showing the reading-data
        // text.
        val token = ownerToken ?: return@CoreLaunchedEffect
        runCatching {
            // Preferences are assigned before the voice config is loaded, so if loadVoice throws,
            // the manual row is still usable while the voice row stays disabled and the failed
            // text is shown.
            preferences = loadKdsPreferences(context, token)
            config = PickupLocalSettings.loadVoice(context, forKds = true)
        }.onSuccess {
            localSettingsLoadFailed = false
        }.onFailure {
            // Only changes the subtitle text from reading to load-failed; nothing here retries the
            // load.
            localSettingsLoadFailed = true
        }
    }

    // Runs one pickup mutation at a time; the pending flag is cleared when the job completes.
    fun run(action: suspend () -> Unit) {
        // A tap while a job is pending is dropped, not queued, so quick double taps cannot issue
        // two saves based on the same old state.
        if (!loadPending && ownerToken != null) {
            loadPending = true
            scope.launchIsolated {
                authorizedAction(action)
            }.invokeOnCompletion { loadPending = false }
        }
    }

    // The snapshot is used only when it belongs to the bound shop and is connected; otherwise
    // activeSnapshot is null, the screen list is empty and the auto-call rows are disabled.
    val activeSnapshot = snapshot.takeIf { snap -> ownerToken?.let { token -> snap.shopId == token.shopId && snap.connected } == true }
    // A missing snapshot or missing rules count as NO_CALL, so the auto-call switch reads off.
    val storeBacked = (activeSnapshot?.rules?.autoCallRule ?: "NO_CALL") != "NO_CALL"
    val manual = preferences?.manualEnabled == true
    val screens = activeSnapshot?.screens.orEmpty()
    // Only screens in both the live snapshot and the stored selection count; stored serials not in
    // the snapshot are ignored.
    val remoteScreens = screens.filter { screen -> screen.sn in (preferences?.screenSns ?: emptySet()) }
    // Requires at least one selected screen and all of them enabled. For example, with two
    // selected screens where one is disabled, this is false, and toggling the row enables both.
    val smartVisible = remoteScreens.isNotEmpty() && remoteScreens.all { screen -> screen.enabled }
    // Shared gate for most rows: local preferences loaded and no save running.
    val enabled = preferences != null && !loadPending
    val loadingOrFailedText = stringResource(
        if (localSettingsLoadFailed) R.string.setting_local_settings_load_failed else R.string.setting_reading_data,
    )
    Column(
        modifier = Modifier.fillMaxWidth().testTag("kds-pickup-settings"),
        verticalArrangement = Arrangement.spacedBy(24.sdp()),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.pickup_call_settings),
            color = Color(0xFF6B7280),
            fontSize = 28.ssp(),
        )
        SettingListRowItem(
            SettingRowUiState(
                title = stringResource(R.string.pickup_manual_call),
                subtitle = if (preferences == null) {
                    loadingOrFailedText
                } else {
                    stringResource(R.string.pickup_manual_call_description)
                },
                enabled = enabled,
                switchChecked = preferences?.manualEnabled,
            ),
            modifier = Modifier.testTag("kds-pickup-manual"),
            onClick = {
                val currentPreferences = preferences
                if (currentPreferences != null) {
                    // The save happens before the state update inside the job, so if saveKds
                    // throws, the switch keeps its old value.
                    run {
                        val updated = currentPreferences.copy(manualEnabled = !manual)
                        PickupLocalSettings.saveKds(context, updated)
                        preferences = updated
                    }
                }
            },
        )
        SettingListRowItem(
            SettingRowUiState(
                title = stringResource(R.string.pickup_auto_call),
                subtitle = if (activeSnapshot?.rulesAvailable == true) {
                    stringResource(R.string.pickup_auto_call_description)
                } else {
                    loadingOrFailedText
                },
                enabled = !loadPending && activeSnapshot?.rulesAvailable == true,
                switchChecked = if (activeSnapshot?.rulesAvailable == true) storeBacked else null,
            ),
            modifier = Modifier.testTag("kds-pickup-auto"),
            onClick = {
                val currentPreferences = preferences
                if (currentPreferences != null && activeSnapshot != null) {
                    run {
                        // Turning on always picks ORDER_READY; DISH_READY can only be chosen
                        // through the rule picker. requireNotNull throws inside the job if
                        // saveAutoCallRule is null.
                        requireNotNull(PickupRuntime.saveAutoCallRule).invoke(if (storeBacked) "NO_CALL" else "ORDER_READY")
                    }
                }
            },
        )
        val effectiveAutoCallRule = activeSnapshot?.rules?.autoCallRule ?: "NO_CALL"
        // Any rule value other than DISH_READY is labelled as order-ready.
        if (effectiveAutoCallRule != "NO_CALL") {
            SettingListRowItem(
                SettingRowUiState(
                    title = stringResource(R.string.pickup_auto_call_rule),
                    valueText = stringResource(
                        if (effectiveAutoCallRule == "DISH_READY") R.string.pickup_auto_dish_ready else R.string.pickup_auto_order_ready,
                    ),
                    showChevron = true,
                    enabled = enabled,
                ),
                onClick = { picker = KdsPickupPicker.AUTO_RULE },
            )
        }
        // The voice and smart-screen rows are shown only when either manual calling or store-side
        // auto-calling is on.
        if (manual || storeBacked) {
            SettingListRowItem(
                SettingRowUiState(
                    title = stringResource(R.string.pickup_local_voice_call),
                    enabled = enabled && config != null,
                    switchChecked = config?.voice == true,
                ),
                onClick = {
                    val currentConfig = config
                    if (currentConfig != null) {
                        run {
                            val updated = currentConfig.copy(voice = !currentConfig.voice)
                            PickupLocalSettings.saveVoice(context, updated)
                            config = updated
                        }
                    }
                },
            )
            if (config?.voice == true) {
                // A stored language name with no match in supportedLanguages leaves the value text
                // empty rather than failing.
                val language = AppLanguage.supportedLanguages.firstOrNull { it.name == config?.language }
                SettingListRowItem(
                    SettingRowUiState(
                        title = stringResource(R.string.pickup_voice_settings),
                        valueText = language?.let { stringResource(it.nativeLabelResId) },
                        showChevron = true,
                        enabled = enabled,
                    ),
                    modifier = Modifier.testTag("kds-pickup-local-language"),
                    onClick = { picker = KdsPickupPicker.LOCAL_LANGUAGE },
                )
            }
            SettingListRowItem(
                SettingRowUiState(
                    title = stringResource(R.string.pickup_smart_screen),
                    subtitle = if (remoteScreens.isEmpty()) {
                        stringResource(R.string.pickup_select_first)
                    } else {
                        null
                    },
                    enabled = enabled && activeSnapshot != null,
                    switchChecked = if (remoteScreens.isNotEmpty()) smartVisible else null,
                ),
                onClick = {
                    if (remoteScreens.isEmpty()) {
                        picker = KdsPickupPicker.SCREENS
                    } else {
                        run {
                            // Sends the opposite of smartVisible for every selected screen, so a
                            // partly enabled set becomes fully enabled.
                            requireNotNull(PickupRuntime.saveScreens).invoke(
                                remoteScreens.map { screen -> screen.copy(enabled = !smartVisible) },
                            )
                        }
                    }
                },
            )
            if (smartVisible) {
                // Any selected screen with voice off makes this false, and the next tap turns
                // voice on for all of them.
                val allVoice = remoteScreens.all { it.voice }
                SettingListRowItem(
                    SettingRowUiState(
                        title = stringResource(R.string.pickup_smart_screen_voice),
                        enabled = enabled,
                        switchChecked = allVoice,
                    ),
                    onClick = {
                        run {
                            requireNotNull(PickupRuntime.saveScreens).invoke(
                                remoteScreens.map { screen -> screen.copy(voice = !allVoice) },
                            )
                        }
                    },
                )
                // A single shared language gives its label; mixed languages, or a code not found
                // in AppLanguage.entries, show the mixed text.
                val language = remoteScreens.map { it.language }.distinct().singleOrNull()
                SettingListRowItem(
                    SettingRowUiState(
                        title = stringResource(R.string.pickup_screen_language),
                        valueText = language?.let { code -> AppLanguage.entries.firstOrNull { it.name == code } }
                            ?.let { stringResource(it.nativeLabelResId) }
                            ?: stringResource(R.string.pickup_mixed),
                        showChevron = true,
                        enabled = enabled,
                    ),
                    onClick = { picker = KdsPickupPicker.SCREEN_LANGUAGE },
                )
                SettingListRowItem(
                    SettingRowUiState(
                        title = stringResource(R.string.pickup_cds_selection),
                        valueText = remoteScreens.joinToString { it.name.ifBlank { it.sn } },
                        showChevron = true,
                        enabled = enabled,
                    ),
                    onClick = { picker = KdsPickupPicker.SCREENS },
                )
                SettingListRowItem(
                    SettingRowUiState(
                        title = stringResource(R.string.pickup_screen_settings),
                        showChevron = true,
                        enabled = enabled,
                    ),
                    onClick = { screenDialog = true },
                )
            }
        }
    }
    // At most one picker dialog is shown; the picker value chooses its options, current selection,
    // title and save path.
    picker?.let { selectedPicker ->
        val options = when (selectedPicker) {
            KdsPickupPicker.AUTO_RULE -> listOf(
                "ORDER_READY" to context.getString(R.string.pickup_auto_order_ready),
                "DISH_READY" to context.getString(R.string.pickup_auto_dish_ready),
            )
            KdsPickupPicker.LOCAL_LANGUAGE, KdsPickupPicker.SCREEN_LANGUAGE -> AppLanguage.supportedLanguages
                .map { it.name to context.getString(it.nativeLabelResId) }
            // Lists every screen in the live snapshot, not only the selected ones, so the user can
            // add screens; each label is the name (or serial) plus the serial.
            KdsPickupPicker.SCREENS -> screens.map { it.sn to "${it.name.ifBlank { it.sn }} \u00b7 ${it.sn}" }
        }
        val selected = when (selectedPicker) {
            KdsPickupPicker.AUTO_RULE -> activeSnapshot?.rules?.autoCallRule?.let(::setOf)
            KdsPickupPicker.LOCAL_LANGUAGE -> config?.language?.let(::setOf)
            // Mixed languages give no preselected key, so the list opens with nothing selected.
            KdsPickupPicker.SCREEN_LANGUAGE -> remoteScreens.map { screen -> screen.language }.distinct().singleOrNull()?.let(::setOf)
            KdsPickupPicker.SCREENS -> remoteScreens.map { screen -> screen.sn }.toSet()
        } ?: emptySet()
        val title = context.getString(
            when (selectedPicker) {
                KdsPickupPicker.AUTO_RULE -> R.string.pickup_auto_call_rule
                KdsPickupPicker.LOCAL_LANGUAGE -> R.string.pickup_voice_settings
                KdsPickupPicker.SCREEN_LANGUAGE -> R.string.pickup_screen_language
                KdsPickupPicker.SCREENS -> R.string.pickup_cds_selection
            },
        )
        KdsPickupSelectionDialog(
            title = title,
            options = options,
            selectedKeys = selected,
            multiple = selectedPicker == KdsPickupPicker.SCREENS,
            loading = loadPending,
            onSelected = { key: String ->
                when (selectedPicker) {
                    // picker is cleared inside the job after the save returns, so the dialog stays
                    // open while loading and remains open if the save throws.
                    KdsPickupPicker.AUTO_RULE -> run {
                        requireNotNull(PickupRuntime.saveAutoCallRule).invoke(key)
                        picker = null
                    }
                    // With no voice config loaded, picking a language does nothing.
                    KdsPickupPicker.LOCAL_LANGUAGE -> config?.let { currentConfig ->
                        run {
                            val updatedConfig = currentConfig.copy(language = key)
                            PickupLocalSettings.saveVoice(context, updatedConfig)
                            config = updatedConfig
                            picker = null
                        }
                    }
                    KdsPickupPicker.SCREEN_LANGUAGE -> run {
                        requireNotNull(PickupRuntime.saveScreens).invoke(
                            remoteScreens.map { screen -> screen.copy(language = key) },
                        )
                        picker = null
                    }
                    KdsPickupPicker.SCREENS -> preferences?.let { currentPreferences ->
                        run {
                            // Each tap adds the serial if absent and removes it if present; the
                            // picker stays open so several screens can be toggled, one save at a
                            // time.
                            val selectedScreens = currentPreferences.screenSns.let { sns -> if (key in sns) sns - key else sns + key }
                            val updatedPreferences = currentPreferences.copy(screenSns = selectedScreens)
                            PickupLocalSettings.saveKds(context, updatedPreferences)
                            preferences = updatedPreferences
                        }
                    }
                }
            },
            onDismiss = {
                if (!loadPending) {
                    picker = null
                }
            },
        )
    }
    if (screenDialog) {
        // Receives every snapshot screen and its own authorization wrapper built from the same
        // owner token; closing and saving both just hide it.
        PickupScreenSettingsDialog(
            screens = screens,
            onDismiss = { screenDialog = false },
            onSaved = { screenDialog = false },
            authorizedAction = authorizedSuspendingAction(ownerToken) { action: suspend () -> Unit -> action() },
        )
    }
}

@Composable
fun PendingPrintTasksEntry() {
    // Not keyed on anything, so the dialog flag lasts as long as this entry stays in the
    // composition.
    var pendingPrintDialog by remember { mutableStateOf(false) }
    PendingPrintTasksButton(onClick = { pendingPrintDialog = true })
    if (pendingPrintDialog) {
        PendingPrintTasksDialog(
            onDismiss = { pendingPrintDialog = false },
        )
    }
}

/**
 * Generic chip row: each option becomes one equal-width chip whose id is the option's toString().
 */
@Composable
fun <T> SettingAppearanceOptionRow(
    title: String,
    description: String?,
    options: List<T>,
    optionLabel: (@Composable (T) -> String)?,
    selected: (T) -> Boolean,
    enabled: Boolean = true,
    onSelect: (T) -> Unit,
) {
    val header: @Composable () -> Unit = {
        Column {
            Text(text = title)
            if (description != null) {
                Text(text = description)
            }
        }
    }
    val optionRow: @Composable () -> Unit = {
        Row(horizontalArrangement = Arrangement.spacedBy(16.sdp())) {
            options.forEach { option ->
                SettingChipItem(
                    option = SettingOptionUiState(
                        id = option.toString(),
                        label = optionLabel?.invoke(option) ?: option.toString(),
                        selected = selected(option),
                    ),
                    modifier = Modifier.weight(1f),
                    onClick = if (enabled) {
                        { onSelect(option) }
                    } else {
                        null
                    },
                )
            }
        }
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.sdp()),
        color = Color.White,
    ) {
        Column {
            header()
            optionRow()
        }
    }
}

@Composable
fun SettingDeviceCardItem(
    device: SettingDeviceCardUiState,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    onWebPortalClick: ((String) -> Unit)?,
) {
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = RoundedCornerShape(10.sdp()),
        color = Color.White,
    ) {
        SettingDeviceCardContent(
            device = device,
            onWebPortalClick = onWebPortalClick,
        )
    }
}

@Composable
fun SettingHomeBackgroundRow(onClick: () -> Unit) {
    val context = LocalContext.current
    val selection by AppBackgroundStore.selection.collectAsStateWithLifecycle()
    // Keyed on context, so the store's load is requested once per context; the badge follows the
    // store's selection flow as it updates.
    CoreLaunchedEffect(context) {
        AppBackgroundStore.ensureLoaded(context)
    }
    SettingListRowItem(
        row = SettingRowUiState(
            title = stringResource(R.string.setting_background_title),
        ),
        onClick = onClick,
        trailing = {
            HomeBackgroundPreviewBadge(backgroundId = selection.backgroundId)
        },
    )
}

@Composable
fun SettingMenuCardStyleRow() {
    val context = LocalContext.current
    val selectedStyle by AppMenuCardStyleStore.style.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Chips stay disabled until the store has loaded, so a tap cannot be based on an unloaded
    // default style.
    var appearanceLoaded by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    CoreLaunchedEffect(context) {
        AppMenuCardStyleStore.ensureLoaded(context)
        appearanceLoaded = true
    }
    SettingAppearanceOptionRow(
        title = stringResource(R.string.setting_menu_style_title),
        description = stringResource(R.string.setting_menu_style_description),
        options = AppMenuCardStyle.entries,
        optionLabel = { stringResource(menuCardStyleNameRes(it)) },
        selected = { it == selectedStyle },
        enabled = appearanceLoaded && !saving,
        onSelect = { style ->
            saving = true
            scope.launch {
                try {
                    AppMenuCardStyleStore.setStyle(context, style)
                } finally {
                    // Cleared in finally, so a failed setStyle still makes the chips usable again.
                    saving = false
                }
            }
        },
    )
}
