/*
 * Builds the home background picker: a form dialog with a preview, an options panel and one row
 * per built-in preset, plus a local file browser that replaces the dialog while it is open. Three
 * saved states drive it: the path to apply, the last picked file, and the preset. Choosing a
 * preset clears the path, choosing or restoring a file clears the preset, and the default option
 * clears both. Confirming hands these states to RecompositionRunnerCoroutine, which applies them,
 * shows a notice, closes the dialog on success and clears the applying flag.
 */
@file:JvmMultifileClass
@file:JvmName("RecoveryTasksDialogKt")

package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.selvero.xyxpos.core.storage.CoreLocalImageEntry
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.background.AppBackgroundPreset
import com.selvero.xyxpos.core.ui.dialog.CoreFormDialog
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.ordersystem.advertisement.R
import kotlinx.coroutines.launch

@Composable
internal fun SettingBackgroundDialogContent(
    primaryLabel: String,
    closeLabel: String,
    imagePickerEnabled: Boolean,
    confirmEnabled: Boolean,
    onDismiss: () -> Unit,
    onDefault: () -> Unit,
    onCustom: () -> Unit,
    onBrowse: () -> Unit,
    onApply: () -> Unit,
    confirmDisabledReason: AppBackgroundPreset?,
    imagePath: String,
    content: LazyListScope.() -> Unit,
) {
    // Portrait windows get a 540.dp dialog and others get 1440.dp. The same test decides whether
    // the preview and the options panel are stacked or placed side by side.
    val isPortrait = isPortraitWindow()
    val dialogWidth = if (isPortrait) 540.dp else 1440.dp
    CoreFormDialog(
        onDismissRequest = onDismiss,
        widthDp = dialogWidth.value,
    ) {
      Surface(shape = RoundedCornerShape(sdp(16)), color = Color.White) {
      Column {
        // Pin the title and actions while the preview and picker scroll.
        SettingBackgroundDialogHeader(
            title = primaryLabel,
            onDismiss = onDismiss,
            closable = imagePickerEnabled,
        )
        // weight(1f) lets the list fill the space between the fixed header and the action row and
        // scroll inside it. The first item holds the preview and options, and content() then adds
        // the caller's items after it.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .padding(
                    horizontal = sdp(32),
                    vertical = sdp(18),
                ),
            verticalArrangement = Arrangement.spacedBy(sdp(18)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            item {
                if (isPortrait) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(sdp(18)),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The preview gets confirmDisabledReason as its preset, so it shows the
                        // same preset that the options panel receives.
                        SettingBackgroundPreviewCard(
                            widthFraction = 1f,
                            preset = confirmDisabledReason,
                            imagePath = imagePath,
                            modifier = Modifier.height(sdp(356)),
                        )
                        SettingBackgroundOptionsPanel(
                            modifier = Modifier.fillMaxWidth(),
                            portrait = true,
                            imagePickerEnabled = imagePickerEnabled,
                            confirmEnabled = confirmEnabled,
                            confirmDisabledReason = confirmDisabledReason,
                            imagePath = imagePath,
                            onDefault = onDefault,
                            onCustom = onCustom,
                            onBrowse = onBrowse,
                        )
                    }
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // In landscape the preview takes 0.62 of the row's width. The options
                        // panel is the only weighted child, so it takes whatever width is left
                        // after the spacer.
                        SettingBackgroundPreviewCard(
                            widthFraction = 0.62f,
                            preset = confirmDisabledReason,
                            imagePath = imagePath,
                            modifier = Modifier.height(sdp(680)),
                        )
                        Spacer(modifier = Modifier.width(sdp(34)))
                        SettingBackgroundOptionsPanel(
                            modifier = Modifier.weight(0.38f),
                            portrait = false,
                            imagePickerEnabled = imagePickerEnabled,
                            confirmEnabled = confirmEnabled,
                            confirmDisabledReason = confirmDisabledReason,
                            imagePath = imagePath,
                            onDefault = onDefault,
                            onCustom = onCustom,
                            onBrowse = onBrowse,
                        )
                    }
                }
            }
            content()
        }
        HorizontalDivider(
            thickness = sdp(1),
            color = Color(0xFFDCE6F1),
        )
        // The action row reuses imagePickerEnabled as dismissEnabled, so cancel is off exactly
        // when the picker and the header close are off.
        SettingBackgroundDialogActions(
            primaryLabel = primaryLabel,
            onDismiss = onDismiss,
            onConfirm = onApply,
            confirmEnabled = confirmEnabled,
            dismissEnabled = imagePickerEnabled,
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    top = sdp(8),
                    bottom = sdp(28),
                ),
        )
      }
      }
    }
}

@Composable
internal fun SettingBackgroundFileContent(
    currentPath: String?,
    entries: List<CoreLocalImageEntry>,
    selectedEntry: String?,
    loading: Boolean,
    canGoUp: Boolean,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit,
    onUp: () -> Unit,
    onEntry: (CoreLocalImageEntry) -> Unit,
    onConfirm: () -> Unit,
) {
    // The body is called with positional arguments, so their order must match its parameter list.
    // Swapping two arguments of the same type, such as two callbacks, would still compile.
    val portrait = isPortraitWindow()
    val width = if (portrait) 540f else 1120f
    SettingBackgroundFileDialogBody(
        onDismiss, width, selectedEntry, portrait, currentPath, loading, onUp, onRefresh, canGoUp, entries, onEntry, onConfirm
    )

}

@Composable
internal fun SettingBackgroundFileDialog(
    onDismiss: () -> Unit,
    onSelected: (String) -> Unit,
) {
    val context = LocalContext.current
    val isPreview = LocalInspectionMode.current
    // currentPath and selectedPath survive recreation through rememberSaveable. The entries, the
    // loading flag and the refresh token are rebuilt instead.
    var currentPath by rememberSaveable { mutableStateOf("") }
    var rawEntries by remember { mutableStateOf<List<String>>(emptyList()) }
    // In the layout preview the list comes from fixed preview entries and loading starts false,
    // because storage is never read there.
    var entries by remember { mutableStateOf(if (isPreview) SettingBackgroundImageDialogPreviewsKt.previewBackgroundStorageEntries else emptyList()) }
    var selectedPath by rememberSaveable { mutableStateOf("") }
    var loading by remember { mutableStateOf(!isPreview) }
    var refreshToken by remember { mutableIntStateOf(0) }
    var initialized by remember { mutableStateOf(false) }

    // Storage is only read outside of the layout preview.
    if (!isPreview) {
        // The observer reads currentPath and selectedPath through lambdas, so it sees their
        // current values without being recreated. Each change it reports bumps refreshToken, which
        // reruns the load below. The observer is disposed when the context changes or the dialog
        // leaves composition.
        DisposableEffect(context) {
            val observer = SettingBackgroundFileDialogEffects.observe(
                context = context,
                currentPath = { currentPath },
                selectedPath = { selectedPath },
                onChanged = { refreshToken++ },
            )
            onDispose { observer.dispose() }
        }
        // Keyed on currentPath and refreshToken, so opening a folder, going up or pressing refresh
        // starts a new load. The loader gets setters for every state, and a path it sets through
        // setCurrentPath starts another load.
        CoreLaunchedEffect(currentPath, refreshToken) {
            SettingBackgroundFileDialogEffects.load(
                context = context,
                currentPath = currentPath,
                selectedPath = selectedPath,
                refreshToken = refreshToken,
                initialized = initialized,
                setLoading = { loading = it },
                setCurrentPath = { currentPath = it },
                setSelectedPath = { selectedPath = it },
                setInitialized = { initialized = it },
                setEntries = { entries = it },
                setRawEntries = { rawEntries = it },
            )
        }
    }

    // Going up is offered only after the loader has marked the dialog initialized. onUp drops the
    // last path segment and clears the selection: "DCIM/Camera" becomes "DCIM", and a path with no
    // '/' becomes the empty path.
    SettingBackgroundFileContent(
        currentPath = currentPath,
        entries = entries,
        selectedEntry = selectedPath,
        loading = loading,
        canGoUp = initialized,
        onDismiss = onDismiss,
        onRefresh = { refreshToken++ },
        onUp = {
            currentPath = currentPath.substringBeforeLast('/', "")
            selectedPath = ""
        },
        // A folder opens; a file becomes the selection.
        onEntry = { entry ->
            if (entry.directory) {
                // Opening a folder clears the selection, since a file picked in the previous
                // folder is no longer listed.
                currentPath = entry.path
                selectedPath = ""
            } else {
                // Picking a file only selects it. Confirm then passes selectedPath unchanged,
                // which is empty if no file has been picked since the last folder change.
                selectedPath = entry.path
            }
        },
        onConfirm = { onSelected(selectedPath) },
    )
}

@Composable
fun SettingBackgroundImageDialog(
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Ready once the stored background has been read (or failed to read).
    val showDialog = remember { mutableStateOf(false) }
    // selectionInitialized is saved across recreation, unlike showDialog. It is handed to
    // prepareBackgroundSelection along with the other states.
    val selectionInitialized = rememberSaveable { mutableStateOf(false) }

    // The image file applied on confirm, and the last file picked (restored by the custom option).
    val backgroundImagePath = rememberSaveable { mutableStateOf<String?>(null) }
    val backgroundImageName = rememberSaveable { mutableStateOf<String?>(null) }
    // Every handler below that sets the preset also clears the image path, and every handler that
    // sets the path clears the preset.
    val preset = rememberSaveable { mutableStateOf<AppBackgroundPreset?>(null) }

    var imgDialog by rememberSaveable { mutableStateOf(false) }
    // Set while the choice is being applied.
    val confirmReset = remember { mutableStateOf(false) }

    // Runs once to load the stored choice into these states. The dialog's controls stay disabled
    // until this sets isSelectionReady.
    LaunchedEffect(Unit) {
        prepareBackgroundSelection(
            context = context,
            selectionInitialized = selectionInitialized,
            selectedImagePath = backgroundImagePath,
            customImagePath = backgroundImageName,
            selectedPreset = preset,
            isSelectionReady = showDialog,
        )
    }

    // Opens the app's system settings page. When the user comes back, the permission is checked
    // again and the file dialog opens only if access is now granted. The result code itself is
    // ignored.
    val picker =
        rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                imgDialog = true
            }
        }

    // Opens the file dialog once storage access is granted, otherwise asks for it in the app settings.
    val openPicker: () -> Unit = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            imgDialog = true
        } else {
            picker.launch(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.packageName, null),
                ),
            )
        }
    }

    // While the file dialog is open, it replaces the content.
    if (imgDialog) {
        // The early return skips the main dialog while the file browser is open, and closing the
        // browser either way sets imgDialog back to false. A picked path becomes both the applied
        // file and the remembered file, and it clears the preset.
        SettingBackgroundFileDialog(
            { imgDialog = false },
            {
                backgroundImageName.value = it
                backgroundImagePath.value = it
                preset.value = null
                imgDialog = false
            },
        )
        return
    }
    // Controls are enabled only once the stored choice is loaded and while no apply is running.
    // This one flag gates the picker, the close button, confirm and the preset rows.
    val showConfirm = showDialog.value && !confirmReset.value
    SettingBackgroundDialogContent(
        primaryLabel = stringResource(R.string.setting_background_apply),
        closeLabel = stringResource(R.string.common_cancel),
        imagePickerEnabled = showConfirm,
        confirmEnabled = showConfirm,
        onDismiss = { if (!confirmReset.value) onDismiss() },
        onDefault = {
            backgroundImagePath.value = null
            preset.value = null
        },
        onCustom = {
            if (backgroundImageName.value.isNullOrEmpty()) {
                // With no remembered file, the custom option opens the picker. Otherwise it
                // restores the last picked file without browsing.
                openPicker()
            } else {
                backgroundImagePath.value = backgroundImageName.value
                preset.value = null
            }
        },
        onBrowse = openPicker,
        onApply = {
            // Set before applying so that dismiss requests from the content are ignored until
            // the store has the choice.
            confirmReset.value = true
            scope.launch {
                // Gets the saved states themselves rather than their values, and resets
                // confirmReset in its finally block, so the controls come back after a failure.
                // onDismiss runs only on success.
                RecompositionRunnerCoroutine().applyBackgroundImage(
                    selectedSource = backgroundImagePath,
                    selectedBuiltInPreset = preset,
                    applying = confirmReset,
                    context = context,
                    dismiss = onDismiss,
                )
            }
        },
        confirmDisabledReason = preset.value,
        imagePath = backgroundImagePath.value.orEmpty(),
    ) {
        // One row per preset entry. Choosing a row clears the image path, so the preview and the
        // apply step both use the preset.
        items(AppBackgroundPreset.entries) { option ->
            SettingBackgroundPresetRow(
                preset = option,
                selected = preset.value == option,
                enabled = showConfirm,
            ) {
                preset.value = option
                backgroundImagePath.value = null
            }
        }
    }
}
