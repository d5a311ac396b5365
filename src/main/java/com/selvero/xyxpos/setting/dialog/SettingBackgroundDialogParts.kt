/*
 * Builds the screens for choosing an app background, plus a browser for picking an image file from
 * device storage. The preview card, options panel and preset rows draw their selected state only
 * from the values the caller passes in, and report taps through callbacks. The file browser body
 * shows the entries, path and loading flag it is given. SettingBackgroundFileDialogEffects
 * produces those values: load lists either the volume roots or one folder on the IO dispatcher and
 * writes the result back through setter callbacks, and observe calls onChanged when a volume is
 * mounted or removed so the caller can load again. None of these functions keeps remembered state
 * of its own; the header, action row, tool button and labelRes are shared building blocks. The
 * file annotations compile the top-level functions into the JVM facade class
 * RecoveryTasksDialogKt, which can be shared with other files that declare the same name.
 */
@file:JvmMultifileClass
@file:JvmName("RecoveryTasksDialogKt")

package com.selvero.xyxpos.setting.dialog

import androidx.compose.material3.Button
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.contentPadding
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.widget.ImageView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.ImageNotSupported
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.storage.CoreLocalImageEntry
import com.selvero.xyxpos.core.storage.CoreLocalImageStorageKind
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.background.AppBackgroundPreset
import com.selvero.xyxpos.core.ui.button.CoreActionButtonText
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.CoreFormDialog
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.theme.CoreColors
import com.selvero.xyxpos.core.ui.theme.CoreTypography
import com.selvero.xyxpos.ordersystem.advertisement.R
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The home background dialog's preview card, options panel and file browser, with the pieces of
// the first commit's RecoveryTasksDialog.kt they are built from.

/**
 * The large preview: the chosen preset's picture, else the chosen image file (an empty path shows
 * the default background).
 */
@Composable
fun SettingBackgroundPreviewCard(
    widthFraction: Float,
    preset: AppBackgroundPreset?,
    imagePath: String,
    modifier: Modifier,
) {
    // The caller's modifier is applied first, then fillMaxWidth(widthFraction), so 0.6 takes 60%
    // of the width that is left. Nothing here sets a height, so the height comes from the caller's
    // modifier or constraints, and both children fill whatever the box gets. Clipping before the
    // border keeps the content inside the 16sdp corners.
    Box(
        modifier = modifier
            .fillMaxWidth(widthFraction)
            .clip(RoundedCornerShape(sdp(16)))
            .border(sdp(1), Color(SettingBackgroundColors.Border.toULong()), RoundedCornerShape(sdp(16))),
        contentAlignment = Alignment.Center,
    ) {
        // A preset wins over imagePath: when both are set, the preset picture is shown and the
        // file path is ignored.
        if (preset != null) {
            // Crop scales the picture to cover the whole card and cuts off what overflows. The
            // content description is the same localized label that the preset rows show.
            Image(
                painter = painterResource(preset.imageResId),
                contentDescription = stringResource(labelRes(preset)),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // An empty imagePath makes the preview fall back to its default resource, so "no
            // choice" still shows a background.
            SettingBackgroundImagePreview(imagePath = imagePath, modifier = Modifier.fillMaxSize())
        }
    }
}

/**
 * The three choices beside the preview: the default background, the last picked image, and
 * browsing storage for another one. The default is selected while neither a preset nor an image
 * is chosen.
 */
@Composable
fun SettingBackgroundOptionsPanel(
    modifier: Modifier,
    portrait: Boolean,
    imagePickerEnabled: Boolean,
    confirmEnabled: Boolean,
    confirmDisabledReason: AppBackgroundPreset?,
    imagePath: String,
    onDefault: () -> Unit,
    onCustom: () -> Unit,
    onBrowse: () -> Unit,
) {
    // At 0.45 alpha the panel only looks disabled; the buttons still take taps, and each onClick
    // lambda below checks imagePickerEnabled, so a tap does nothing while the picker is off.
    Column(
        modifier = modifier.alpha(if (imagePickerEnabled) 1f else 0.45f),
        verticalArrangement = Arrangement.spacedBy(sdp(if (portrait) 12 else 18)),
    ) {
        // Selected only while confirmDisabledReason is null and no image path is set. For example,
        // null and "" marks this button, and null and "/sdcard/a.png" marks the next one. With a
        // preset chosen, neither button is marked.
        SettingBackgroundOperationButton(
            title = stringResource(R.string.setting_background_default),
            subtitle = stringResource(R.string.setting_background_built_in),
            imageRes = R.drawable.background_image,
            iconTintColor = Color(SettingBackgroundColors.Accent.toULong()),
            selected = confirmDisabledReason == null && imagePath.isEmpty(),
            modifier = Modifier.fillMaxWidth(),
            onClick = { if (imagePickerEnabled) onDefault() },
        )
        // Uses the opposite path test from the default button, so at most one of the two shows as
        // selected at any time.
        SettingBackgroundOperationButton(
            title = stringResource(R.string.setting_background_custom),
            subtitle = stringResource(R.string.setting_background_formats),
            imageRes = R.drawable.background_image,
            iconTintColor = Color(SettingBackgroundColors.Accent.toULong()),
            selected = confirmDisabledReason == null && imagePath.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
            onClick = { if (imagePickerEnabled) onCustom() },
        )
        // Browse is never marked selected, because it only opens the file browser and is not a
        // choice in itself.
        SettingBackgroundOperationButton(
            title = stringResource(R.string.setting_background_browse),
            subtitle = stringResource(R.string.setting_background_permission),
            imageRes = R.drawable.background_image,
            iconTintColor = Color(SettingBackgroundColors.Secondary.toULong()),
            selected = false,
            modifier = Modifier.fillMaxWidth(),
            onClick = { if (imagePickerEnabled) onBrowse() },
        )
    }
}

/** One row per built-in preset, below the preview; tapping one selects it. */
@Composable
internal fun SettingBackgroundPresetRow(
    preset: AppBackgroundPreset,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The border widens from 1 to 2sdp and turns accent-coloured when the row is selected. Padding
    // comes after selectable, so the padded area also takes the tap. With enabled false,
    // selectable ignores taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(sdp(12)))
            .border(
                sdp(if (selected) 2 else 1),
                if (selected) Color(SettingBackgroundColors.Accent.toULong()) else Color(SettingBackgroundColors.Border.toULong()),
                RoundedCornerShape(sdp(12)),
            )
            .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .padding(sdp(10)),
        horizontalArrangement = Arrangement.spacedBy(sdp(14)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 96×54 thumbnail has no content description because the label text beside it already
        // names the preset.
        Image(
            painter = painterResource(preset.imageResId),
            contentDescription = null,
            modifier = Modifier
                .size(sdp(96), sdp(54))
                .clip(RoundedCornerShape(sdp(8))),
            contentScale = ContentScale.Crop,
        )
        // weight(1f) gives the label all the width left after the thumbnail, which pushes the
        // check icon to the row's end. A long label is cut to one line with an ellipsis.
        Text(
            text = stringResource(labelRes(preset)),
            modifier = Modifier.weight(1f),
            color = Color(SettingBackgroundColors.Ink.toULong()),
            fontSize = ssp(16),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // No space is reserved for the check icon, so an unselected row gives its label that
        // width.
        if (selected) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                tint = Color(SettingBackgroundColors.Accent.toULong()),
            )
        }
    }
}

/**
 * The file browser's window: header, the folder tools (up, refresh), the current folder, the
 * entries, and cancel / confirm. Confirm needs a picked image file.
 */
@Composable
internal fun SettingBackgroundFileDialogBody(
    onDismiss: () -> Unit,
    width: Float,
    selectedEntry: String?,
    portrait: Boolean,
    currentPath: String?,
    loading: Boolean,
    onUp: () -> Unit,
    onRefresh: () -> Unit,
    canGoUp: Boolean,
    entries: List<CoreLocalImageEntry>,
    onEntry: (CoreLocalImageEntry) -> Unit,
    onConfirm: () -> Unit,
) {
    // The dialog width is passed straight through as widthDp. Tapping outside or pressing back
    // goes to the same onDismiss as the cancel and close buttons.
    CoreFormDialog(onDismissRequest = onDismiss, widthDp = width) {
        Surface(shape = RoundedCornerShape(sdp(16)), color = Color.White) {
            // The max height caps the dialog at 1100sdp in portrait and 860sdp in landscape. The
            // list below fills whatever the header, tool row, divider and actions leave.
            Column(modifier = Modifier.heightIn(max = sdp(if (portrait) 1100 else 860))) {
                SettingBackgroundDialogHeader(
                    title = stringResource(R.string.setting_background_browse),
                    onDismiss = onDismiss,
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = sdp(32), vertical = sdp(12)),
                    horizontalArrangement = Arrangement.spacedBy(sdp(12)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Back is enabled only when the caller allows going up, a folder is open and
                    // no load is running. At the volume list the path is empty, so there is
                    // nothing above it.
                    FileBrowserToolButton(
                        text = stringResource(R.string.core_action_back),
                        emphasized = canGoUp && !currentPath.isNullOrEmpty() && !loading,
                        onClick = onUp,
                    )
                    // Refresh is disabled during a load, so it cannot start a second listing on
                    // top of a running one.
                    FileBrowserToolButton(
                        text = stringResource(R.string.setting_refresh),
                        emphasized = !loading,
                        onClick = onRefresh,
                    )
                    // Shows the open folder's absolute path. A null or empty path means the volume
                    // list is showing, so the scope text appears instead.
                    Text(
                        text = currentPath.takeUnless { it.isNullOrEmpty() }
                            ?: stringResource(R.string.setting_background_scope),
                        modifier = Modifier.weight(1f),
                        color = Color(SettingBackgroundColors.Secondary.toULong()),
                        fontSize = ssp(16),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // weight(1f, fill = false) lets a short list shrink to its content, while a long
                // list stops at the space left and scrolls.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .padding(horizontal = sdp(32)),
                    verticalArrangement = Arrangement.spacedBy(sdp(12)),
                ) {
                    // Rows are keyed by absolute path, so they keep their identity across reloads.
                    // Only a file whose path equals selectedEntry is marked. isDefault is true at
                    // the volume list, which makes each card show its storage kind.
                    items(entries, key = { it.path }) { entry ->
                        SettingBackgroundFileCard(
                            entry = entry,
                            selected = !entry.directory && entry.path == selectedEntry,
                            enabled = !loading,
                            isDefault = currentPath.isNullOrEmpty(),
                            onClick = { onEntry(entry) },
                        )
                    }
                }
                // Separates the scrolling list from the fixed action row.
                HorizontalDivider(thickness = sdp(1), color = Color(0xFFDCE6F1))
                // Apply needs a picked file and no running load. Folders never become
                // selectedEntry through this list's marking, so the confirm button waits for an
                // image file.
                SettingBackgroundDialogActions(
                    primaryLabel = stringResource(R.string.setting_background_apply),
                    onDismiss = onDismiss,
                    onConfirm = onConfirm,
                    confirmEnabled = !loading && !selectedEntry.isNullOrEmpty(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = sdp(32), vertical = sdp(18)),
                )
            }
        }
    }
}

/**
 * What the file browser does off screen: it lists a folder's subfolders and pictures (the storage
 * volumes when no folder is open) and reloads when a volume is mounted or removed.
 */
internal object SettingBackgroundFileDialogEffects {
    /**
     * Tag for the log lines written by observe and by a failed load.
     */
    private const val TAG = "SettingBackgroundFile"
    /**
     * Matching is done on the lowercased extension. For example, "Photo.JPG" gives "jpg" and is
     * kept, "a.tar.gz" gives "gz" and is dropped, and a file with no extension gives "" and is
     * dropped.
     */
    private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp", "bmp")

    /**
     * The handle returned by observe. Calling dispose unregisters the receiver, so callers should
     * call it when they stop observing; otherwise the receiver stays registered on the context.
     */
    fun interface Observer {
        fun dispose()
    }

    /**
     * currentPath and selectedPath are lambdas read when a broadcast arrives, so the log shows the
     * values at that moment, not at registration. onChanged runs on the main thread, because the
     * receiver is registered without a handler.
     */
    fun observe(
        context: Context,
        currentPath: () -> String,
        selectedPath: () -> String,
        onChanged: () -> Unit,
    ): Observer {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                CoreLogger.i(TAG, "存储变化 action=${intent.action} path=${currentPath()} selected=${selectedPath()}")
                onChanged()
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_MEDIA_MOUNTED)
            addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            addAction(Intent.ACTION_MEDIA_REMOVED)
            addAction(Intent.ACTION_MEDIA_EJECT)
            // Media broadcasts carry a file: URI for the volume. An IntentFilter with no data
            // scheme matches only intents without data, so without this line none of these actions
            // would be delivered.
            addDataScheme("file")
        }
        // ContextCompat.registerReceiver takes the export flag that newer Android versions require
        // for receivers registered at runtime.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        // unregisterReceiver throws when the receiver is no longer registered. runCatching
        // swallows that, so calling dispose twice does not crash.
        return Observer { runCatching { context.unregisterReceiver(receiver) } }
    }

    /** The mounted storage volumes, the primary one as internal storage. */
    fun storageRoots(context: Context): List<CoreLocalImageEntry> {
        // A missing storage service gives null here, so the list below is empty and the
        // primary-storage fallback at the end is used.
        val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as? StorageManager
        // Volumes that are not mounted are skipped, so a removed or ejected card disappears from
        // the roots on the next load.
        val roots = storageManager?.storageVolumes.orEmpty()
            .filter { it.state == Environment.MEDIA_MOUNTED }
            .mapNotNull { volume ->
                val directory = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) volume.directory
                else runCatching { volume.javaClass.getMethod("getPath").invoke(volume) as? String }.getOrNull()?.let { File(it) }
                // Below Android R the directory is read through the volume's getPath method by
                // reflection, and any failure gives null. A primary volume without a directory
                // falls back to the external storage directory; any other volume without one is
                // dropped.
                val path = (directory ?: if (volume.isPrimary) Environment.getExternalStorageDirectory() else null)
                    ?.absolutePath ?: return@mapNotNull null
                // The absolute path serves as both the entry's path and its name. The entry is a
                // directory, and its kind is INTERNAL for the primary volume and EXTERNAL for
                // every other volume.
                CoreLocalImageEntry(
                    path,
                    path,
                    true,
                    if (volume.isPrimary) CoreLocalImageStorageKind.INTERNAL else CoreLocalImageStorageKind.EXTERNAL,
                )
            }
        // When nothing is found, a single internal entry for the primary directory is returned, so
        // the browser always has at least one root to show.
        return roots.ifEmpty {
            val primary = Environment.getExternalStorageDirectory().absolutePath
            listOf(CoreLocalImageEntry(primary, primary, true, CoreLocalImageStorageKind.INTERNAL))
        }
    }

    /** Subfolders first, then picture files, each by name; hidden entries are left out. */
    fun listFolder(folder: File, kind: CoreLocalImageStorageKind?): List<CoreLocalImageEntry> {
        // listFiles returns null when the path is not a readable directory. The IOException thrown
        // here reaches the general catch in load, which clears the list and shows the error
        // notice.
        val files = folder.listFiles() ?: throw IOException("Cannot read image directory: $folder")
        // For example, ".cache", "b.png", "A" (a folder), "notes.txt" and "a.JPG" give A, a.JPG,
        // b.png: the hidden and non-image entries are removed, folders sort first (false before
        // true), and the rest sort by lowercased name. Every entry inherits the kind passed in
        // from its root.
        return files.asSequence()
            .filterNot { it.name.startsWith(".") }
            .filter { it.isDirectory || it.extension.lowercase() in IMAGE_EXTENSIONS }
            .sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))
            .map { CoreLocalImageEntry(it.absolutePath, it.name, it.isDirectory, kind) }
            .toList()
    }

    /**
     * Runs on the caller's coroutine and returns to it after the IO block, so every setter is
     * called in the caller's context. refreshToken is used only in the failure log. A caller can
     * change the token to rerun the load for the same path.
     */
    suspend fun load(
        context: Context,
        currentPath: String,
        selectedPath: String,
        refreshToken: Int,
        initialized: Boolean,
        setLoading: (Boolean) -> Unit,
        setCurrentPath: (String) -> Unit,
        setSelectedPath: (String) -> Unit,
        setInitialized: (Boolean) -> Unit,
        setEntries: (List<CoreLocalImageEntry>) -> Unit,
        setRawEntries: (List<String>) -> Unit,
    ) {
        // Set before any work starts, so the tool buttons, cards and apply button disable at once.
        // The finally block always clears it, whether the load succeeds, fails or is cancelled.
        setLoading(true)
        try {
            // The storage queries and the folder listing run on the IO dispatcher, off the main
            // thread.
            val listed = withContext(Dispatchers.IO) {
                // The roots are re-read on every load, so a volume mounted or removed since the
                // last load is reflected, including after an onChanged from observe.
                val roots = storageRoots(context)
                // A folder outside every mounted volume (a removed USB stick, or going up past a
                // volume's root) falls back to the volume list.
                val root = roots.firstOrNull { currentPath == it.path || currentPath.startsWith(it.path + "/") }
                // Adding "/" to the root prevents prefix mix-ups. For example,
                // "/storage/emulated/0/Pictures" matches the root "/storage/emulated/0", but
                // "/storage/emulated/01" does not. No match, a path that is no longer a directory,
                // or an empty path all give the volume list with an empty path.
                if (currentPath.isEmpty() || root == null || !File(currentPath).isDirectory) {
                    "" to roots
                } else {
                    // The matching root's storage kind is passed down, so every entry in this
                    // folder is labelled with its volume's kind.
                    currentPath to listFolder(File(currentPath), root.storageKind)
                }
            }
            val (path, entries) = listed
            // The listed path differs from the caller's only in the fallback case, so this resets
            // the caller to the volume list after the folder has gone away.
            if (path != currentPath) setCurrentPath(path)
            // A picked file that is no longer listed is dropped.
            if (selectedPath.isNotEmpty() && entries.none { !it.directory && it.path == selectedPath }) {
                // Only the entries just listed count, so moving to another folder also clears a
                // file picked in the folder that was left.
                setSelectedPath("")
            }
            setEntries(entries)
            // The raw list holds the same entries' paths, in the same order as the entries passed
            // to setEntries.
            setRawEntries(entries.map { it.path })
            // Only a successful load sets initialized, so a first load that fails leaves it false.
            if (!initialized) setInitialized(true)
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown rather than treated as a read failure, so a cancelled load
            // shows no error notice; the finally block still clears loading.
            throw cancelled
        } catch (e: Exception) {
            // Any other failure is logged with the path and token that were being loaded.
            CoreLogger.e(TAG, "图片目录读取失败 path=$currentPath token=$refreshToken", e)
            // Both lists are emptied, while the current path and the picked file are left as they
            // were. A refresh with a new token can then retry the same folder.
            setEntries(emptyList())
            setRawEntries(emptyList())
            CoreProminentNoticeManager.showError(context.getString(R.string.setting_background_failed))
        } finally {
            setLoading(false)
        }
    }
}

// The file-picker card for a single background image entry.
@Composable
internal fun SettingBackgroundFileCard(
    entry: CoreLocalImageEntry,
    selected: Boolean,
    enabled: Boolean,
    isDefault: Boolean,
    onClick: () -> Unit,
) {
    val storageKind = entry.storageKind
    // A default entry shows its storage kind instead of a name, and any kind other than INTERNAL
    // reads as external. Other entries repeat entry.name here, so both text lines show the name.
    val pathLabel = if (isDefault) {
        stringResource(
            if (storageKind == CoreLocalImageStorageKind.INTERNAL) {
                R.string.setting_background_internal_storage
            } else {
                R.string.setting_background_external_storage
            },
        )
    } else {
        entry.name
    }
    // Folders get a plain clickable with no selection state. Files get selectable with the
    // RadioButton role, so accessibility services announce them as selected or not selected.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (entry.directory) {
                    Modifier.clickable(
                        enabled = enabled,
                        onClick = onClick,
                    )
                } else {
                    Modifier.selectable(
                        selected = selected,
                        enabled = enabled,
                        role = Role.RadioButton,
                        onClick = onClick,
                    )
                },
            ),
        shape = RoundedCornerShape(sdp(16)),
        color = if (selected) Color(SettingBackgroundColors.AccentBackground.toULong()) else Color(SettingBackgroundColors.Subtle.toULong()),
        border = BorderStroke(
            sdp(if (selected) 2 else 1),
            if (selected) Color(SettingBackgroundColors.Accent.toULong()) else Color(SettingBackgroundColors.Border.toULong()),
        ),
    ) {
        // The inner padding sits inside the Surface, so the coloured card and its border cover the
        // full padded area.
        Row(
            modifier = Modifier.padding(
                horizontal = sdp(18),
                vertical = sdp(16),
            ),
            horizontalArrangement = Arrangement.spacedBy(sdp(14)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed 58sdp white tile keeps the icon column the same width for folders and files.
            Box(
                modifier = Modifier
                    .size(sdp(58))
                    .background(Color.White, RoundedCornerShape(sdp(12))),
                contentAlignment = Alignment.Center,
            ) {
                // File entries get a generic placeholder icon instead of a thumbnail. entry.name
                // is its content description for both files and folders.
                Icon(
                    imageVector = if (entry.directory) Icons.Default.Folder else Icons.Default.ImageNotSupported,
                    contentDescription = entry.name,
                    modifier = Modifier.size(sdp(28)),
                    tint = if (entry.directory) {
                        // Folders use the accent tint and files the secondary tint, so the two
                        // kinds can be told apart at a glance.
                        Color(SettingBackgroundColors.Accent.toULong())
                    } else {
                        Color(SettingBackgroundColors.Secondary.toULong())
                    },
                )
            }
            // weight(1f) gives the text column all the width between the icon tile and the
            // trailing icon.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(sdp(2)),
            ) {
                // At the volume list every card gets the built-in string as its title, and the
                // storage kind appears on the second line.
                Text(
                    text = if (isDefault) stringResource(R.string.setting_background_built_in) else entry.name,
                    color = Color(SettingBackgroundColors.Ink.toULong()),
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The second line allows two lines because storage labels and names can be long.
                // The title line stays at one line.
                Text(
                    text = pathLabel,
                    color = Color(SettingBackgroundColors.Secondary.toULong()),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Selected cards show a check mark; folders show a chevron.
            if (selected) {
                // The check mark takes precedence, so a selected folder shows the check instead of
                // the chevron.
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier
                        .size(sdp(24))
                        .background(Color(SettingBackgroundColors.Accent.toULong()), CircleShape)
                        .padding(sdp(4)),
                    tint = Color.White,
                )
            } else if (entry.directory) {
                // Marks an unselected folder as something that opens when tapped.
                Icon(
                    imageVector = Icons.Default.ChevronRight,
                    contentDescription = null,
                    tint = Color(SettingBackgroundColors.Secondary.toULong()),
                )
            }
        }
    }
}

/**
 * A tappable card with an icon, a title and a subtitle. It has no enabled flag and always takes
 * taps, so callers that need it disabled check their own state inside onClick. Its height is at
 * least minHeight, 96sdp by default.
 */
@Composable
internal fun SettingBackgroundOperationButton(
    title: String,
    subtitle: String,
    imageRes: Int,
    iconTintColor: Color,
    selected: Boolean,
    modifier: Modifier,
    minHeight: Dp = sdp(96),
    onClick: () -> Unit,
) {
    // The selected border uses a partly transparent tint (alpha 0xCC) over the gradient.
    val borderColor = if (selected) Color(0xCCB4CCF4) else Color(0xFFE2E8F0)
    // linearGradient with no start or end runs from the top-left to the bottom-right corner. The
    // selected card fades white to blue to white across that diagonal.
    val backgroundBrush = if (selected) {
        Brush.linearGradient(
            colors = listOf(
                Color(0xFFFFFFFF),
                Color(0xFFAEC4F4),
                Color(0xFFFFFFFF),
            )
        )
    } else {
        // Two equal stops give a solid fill but keep a Brush, so both states use the same
        // background call.
        Brush.linearGradient(colors = listOf(Color(0xFFF8FAFC), Color(0xFFF8FAFC)))
    }

    // Modifier order matters here: clipping before the background and border keeps the gradient
    // inside the rounded corners, and padding comes after clickable so the whole card, padding
    // included, takes the tap.
    Row(
        modifier = modifier
            .heightIn(min = minHeight)
            .clip(RoundedCornerShape(sdp(20)))
            .background(brush = backgroundBrush)
            .border(sdp(1), borderColor, RoundedCornerShape(sdp(20)))
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(18), vertical = sdp(20)),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(sdp(16))
    ) {
        // A single drawable is tinted per call through ColorFilter.tint; the options panel passes
        // the same image with an accent or secondary tint.
        Image(
            modifier = Modifier.size(sdp(24)),
            painter = painterResource(imageRes),
            contentDescription = null,
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(iconTintColor)
        )

        // weight(1f) lets the text take the width left after the icon and the 16sdp gap.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                style = CoreTypography.Title16SemiBold,
                color = CoreColors.AppTextPrimary,
                textAlign = TextAlign.Start
            )
            // An 8sdp gap separates the title from the subtitle.
            Spacer(modifier = Modifier.height(sdp(8)))
            Text(
                text = subtitle,
                modifier = Modifier.fillMaxWidth(),
                style = CoreTypography.Caption11Regular,
                color = CoreColors.AppTextSecondary,
                textAlign = TextAlign.Start
            )
        }
    }
}

/**
 * Shows a picture file through a platform ImageView, or defaultImageRes when the path is empty.
 */
@Composable
fun SettingBackgroundImagePreview(
    imagePath: String,
    modifier: Modifier,
    defaultImageRes: Int = R.mipmap.pos_base_bg,
    scaleType: ImageView.ScaleType? = ImageView.ScaleType.CENTER_CROP,
) {
    // factory builds the view once. update runs on the first composition and again whenever
    // imagePath or scaleType change, so the shown picture follows the path. Passing a non-null
    // onReset lets Compose reuse the view inside lazy layouts instead of discarding it.
    AndroidView(
        factory = { ctx ->
            ImageView(ctx).apply {
                // The scale type is set both here and in update, so a later change to the
                // parameter reaches a view that has already been created.
                this.scaleType = scaleType
            }
        },
        modifier = modifier,
        onReset = {},
        update = { view ->
            view.scaleType = scaleType
            if (imagePath.isNotEmpty()) {
                // An empty path falls back to the default resource.
                view.setImageURI(Uri.fromFile(File(imagePath)))
            } else {
                // Replaces any earlier file picture when the path becomes empty again.
                view.setImageResource(defaultImageRes)
            }
        },
    )
}

/**
 * An outlined tool button for the file browser, such as back or refresh. Its emphasized flag is
 * also its enabled state.
 */
@Composable
fun FileBrowserToolButton(
    text: String,
    emphasized: Boolean,
    onClick: () -> Unit
) {
    // Disabled unless emphasized, so a plain tool button cannot be pressed.
    OutlinedButton(
        onClick = onClick,
        enabled = emphasized,
        shape = RoundedCornerShape(sdp(12)),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = Color(SettingBackgroundColors.Ink.toULong())
        ),
        border = BorderStroke(
            width = sdp(1),
            color = Color(SettingBackgroundColors.Border.toULong())
        ),
        contentPadding = PaddingValues(
            horizontal = sdp(24.0f),
            vertical = sdp(8.0f)
        ),
        modifier = Modifier.heightIn(min = sdpAtLeast(44.0f, 56))
    ) {
        // Plain sp is used here, so this label does not follow the ssp scaling used by the other
        // buttons.
        Text(
            text = text,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Maps each background preset to its localized label. The preview card uses it as the content
 * description, and the preset rows use it as the visible name.
 */
fun labelRes(preset: AppBackgroundPreset): Int {
    // This has no else branch, so the compiler requires every preset to be listed. A new preset
    // must get a label here.
    return when (preset) {
        AppBackgroundPreset.RestaurantNight -> R.string.setting_background_preset_restaurant_night
        AppBackgroundPreset.FastFood -> R.string.setting_background_preset_fast_food
        AppBackgroundPreset.Pizza -> R.string.setting_background_preset_pizza
        AppBackgroundPreset.FoodTruck -> R.string.setting_background_preset_food_truck
        AppBackgroundPreset.Coffee -> R.string.setting_background_preset_coffee
        AppBackgroundPreset.Tea -> R.string.setting_background_preset_tea
        AppBackgroundPreset.FruitDrink -> R.string.setting_background_preset_fruit_drink
        AppBackgroundPreset.Bakery -> R.string.setting_background_preset_bakery
        AppBackgroundPreset.Patisserie -> R.string.setting_background_preset_patisserie
        AppBackgroundPreset.Bread -> R.string.setting_background_preset_bread
        AppBackgroundPreset.AmberBar -> R.string.setting_background_preset_amber_bar
        AppBackgroundPreset.RooftopBar -> R.string.setting_background_preset_rooftop_bar
        AppBackgroundPreset.CraftPub -> R.string.setting_background_preset_craft_pub
        AppBackgroundPreset.OriginalPos -> R.string.setting_background_preset_original_pos
        AppBackgroundPreset.Soft -> R.string.setting_background_preset_soft
        AppBackgroundPreset.Mountain -> R.string.setting_background_preset_mountain
        AppBackgroundPreset.Forest -> R.string.setting_background_preset_forest
        AppBackgroundPreset.Coast -> R.string.setting_background_preset_coast
        AppBackgroundPreset.Geometry -> R.string.setting_background_preset_geometry
        AppBackgroundPreset.BlueGradient -> R.string.setting_background_preset_blue_gradient
        AppBackgroundPreset.Stone -> R.string.setting_background_preset_stone
        AppBackgroundPreset.Fabric -> R.string.setting_background_preset_fabric
        AppBackgroundPreset.Sand -> R.string.setting_background_preset_sand
        AppBackgroundPreset.BrandLight -> R.string.setting_background_preset_brand_light
        AppBackgroundPreset.BrandNavy -> R.string.setting_background_preset_brand_navy
    }
}

/**
 * A pill button whose look and tap handling both follow enabled. When disabled it fades to 0.45
 * alpha, and clickable ignores taps.
 */
@Composable
fun CashInitialAmountActionButton(
    text: String,
    primary: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // Order matters here. The start padding comes before background, so the 14 gap stays outside
    // the pill. The last padding comes after clickable, so it sits inside the touch area.
    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .padding(start = sdp(14))
            .widthIn(min = sdp(150), max = sdp(220))
            .heightIn(min = sdpAtLeast(44.0f, 52))
            .alpha(if (enabled) 1f else 0.45f)
            .background(
                color = if (primary) Color(0xFFFF5C00) else Color(0xFFF2F4F7),
                shape = CoreButtonTokens.PillShape
            )
            .clickable(
                enabled = enabled,
                onClick = onClick
            )
            .padding(horizontal = sdp(8), vertical = sdp(8))
    ) {
        // White text on the orange primary pill and dark grey text on the light secondary one keep
        // the label readable.
        CoreActionButtonText(
            text = text,
            color = if (primary) Color.White else Color(0xFF344054),
            fontWeight = FontWeight.Medium
        )
    }
}

// The setting-background dialog's bottom row with the dismiss and confirm buttons.
@Composable
fun SettingBackgroundDialogActions(
    primaryLabel: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmEnabled: Boolean,
    dismissEnabled: Boolean = true,
    modifier: Modifier,
) {
    // Top alignment with the same minimum height on both buttons keeps them level. A longer label
    // does not wrap, because of the single-line texts below.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(sdp(16)),
        verticalAlignment = Alignment.Top,
    ) {
        // The 152 and 180 weights split the row width left after the 16sdp gap. Cancel gets
        // 152/332, about 46%, and confirm gets 180/332, about 54%.
        OutlinedButton(
            onClick = onDismiss,
            enabled = dismissEnabled,
            modifier = Modifier
                .weight(152f)
                .heightIn(min = sdpAtLeast(44f, 64)),
            shape = RoundedCornerShape(sdp(999)),
            border = BorderStroke(sdp(2), Color(0xFFE4E4E4)),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(SettingBackgroundColors.Ink.toULong())),
            contentPadding = contentPadding(),
        ) {
            // A single line with an ellipsis stops a long translated label from growing the
            // button's height.
            Text(
                text = stringResource(R.string.common_cancel),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // While confirmEnabled is false the button shows the grey disabled colours. In the file
        // browser that happens before a file is picked or while a load runs.
        Button(
            onClick = onConfirm,
            enabled = confirmEnabled,
            modifier = Modifier
                .weight(180f)
                .heightIn(min = sdpAtLeast(44f, 64)),
            shape = RoundedCornerShape(sdp(999)),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(SettingBackgroundColors.Accent.toULong()),
                contentColor = Color.White,
                disabledContainerColor = Color(0xFFECEEF2),
                disabledContentColor = Color(0xFF9BA3AF),
            ),
            contentPadding = contentPadding(),
        ) {
            // primaryLabel is also the header title, so the confirm button repeats the dialog's
            // title.
            Text(
                text = primaryLabel,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// The setting-background dialog header strip.
@Composable
fun SettingBackgroundDialogHeader(
    title: String,
    onDismiss: () -> Unit,
    closable: Boolean = true,
) {
    // Lays out, from left to right, the icon tile, the centred title and the close button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = sdp(32),
                vertical = sdp(18),
            ),
        horizontalArrangement = Arrangement.spacedBy(sdp(16)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The outer box is sized by sdpAtLeast(48f, 64) and the 52sdp tile is centred inside it,
        // giving the icon column a fixed footprint.
        Box(
            modifier = Modifier.size(sdpAtLeast(48f, 64)),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(sdp(52))
                    .background(Color(SettingBackgroundColors.AccentBackground.toULong()), RoundedCornerShape(sdp(12))),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(R.drawable.background_image),
                    contentDescription = null,
                    modifier = Modifier.size(sdp(30)),
                )
            }
        }
        // weight(1f) lets the title fill the space between the icon tile and the close button, and
        // TextAlign.Center centres it there.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = Color(SettingBackgroundColors.Ink.toULong()),
            fontSize = ssp(32),
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        // closable only changes visibility. onDismiss is still wired the same way.
        // Hidden (and not clickable) while not closable, keeping its place in the row.
        CoreDialogCloseButton(
            onClick = onDismiss,
            modifier = Modifier.alpha(if (closable) 1f else 0f),
            enabled = closable,
            containerColor = Color.White,
            contentColor = Color(SettingBackgroundColors.Secondary.toULong()),
            touchSizeDp = 64f,
            visualSizeDp = 64f,
            iconSizeDp = 32f,
        )
    }
    // The function emits the Row and this divider with no wrapper, so they stack only when the
    // caller places the header in a Column, as the file dialog body does. Inside a Row the divider
    // would sit beside the header instead of under it.
    HorizontalDivider(
        thickness = sdp(1),
        color = Color(0xFFE5E7EB),
    )
}
