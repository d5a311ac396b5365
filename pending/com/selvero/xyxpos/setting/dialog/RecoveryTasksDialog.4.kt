package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ss
import com.selvero.xyxpos.core.ui.background.AppBackgroundCategory
import com.selvero.xyxpos.core.ui.background.AppBackgroundPreset
import com.selvero.xyxpos.core.ui.dialog.CoreDialogContentScope
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.theme.CoreColors
import com.selvero.xyxpos.core.ui.theme.CoreTypography

@Composable
fun SettingBackgroundFileContent(
    currentPath: String?,
    entries: List<String>,
    selectedEntry: String?,
    loading: Boolean,
    canGoUp: Boolean,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit,
    onUp: () -> Unit,
    onEntry: (String) -> Unit,
    onConfirm: () -> Unit,
) {
    val portrait = isPortraitWindow()
    // The same width is given to the dialog scope and to the content, so the layout inside matches
    // the dialog frame.
    val width = if (portrait) 540f else 1120f
    CoreDialogContentScope(
        widthDp = width,
    ) {
        
        content(
            onDismiss, width, selectedEntry, portrait, currentPath, loading, onUp, onRefresh, canGoUp, entries, onEntry, onConfirm
        )
    }

}

@Composable
fun SettingBackgroundFileDialog(
    onDismiss: () -> Unit,
    onSelected: (String) -> Unit,
) {
    val context = LocalContext.current
    val isPreview = LocalInspectionMode.current
    // An empty path is the starting folder. Going up cuts at the last slash, so "a/b" becomes "a",
    // and "a" becomes "".
    var currentPath by rememberSaveable { mutableStateOf("") }
    var rawEntries by remember { mutableStateOf<List<String>>(emptyList()) }
    var entries by remember { mutableStateOf(if (isPreview) previewBackgroundStorageEntries else emptyList()) }
    var selectedPath by rememberSaveable { mutableStateOf("") }
    // Outside the preview, the dialog shows as loading until the first load reports back. The
    // preview never loads, so there it starts idle.
    var loading by remember { mutableStateOf(!isPreview) }
    // Both the observer and the refresh action bump this counter, and the counter is a key of the
    // load effect below.
    var refreshToken by remember { mutableIntStateOf(0) }
    var initialized by remember { mutableStateOf(false) }

    // Storage is only read outside of the layout preview.
    if (!isPreview) {
        // Keyed on context, so the observer is disposed and registered again only when the context
        // changes.
        DisposableEffect(context) {
            // The observer reads path and selection through lambdas, so it sees current values
            // without being registered again, and bumping the token forces a reload.
            val observer = SettingBackgroundFileDialogEffects.observe(
                context = context,
                currentPath = { currentPath },
                selectedPath = { selectedPath },
                onChanged = { refreshToken++ },
            )
            onDispose { observer.dispose() }
        }
        // Loading restarts only when the path or the token changes; selectedPath and initialized
        // are read as they are when the load launches.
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

    // Going up clears the selection so a file from the child folder is not carried along. Confirm
    // passes selectedPath as it is, which may be empty.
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
        onEntry = { selectedPath = it },
        onConfirm = { onSelected(selectedPath) },
    )
}

@Composable
fun SettingBackgroundGallery(
    backgroundPath: String?,
    customBackgroundPath: String?,
    selectedPreset: AppBackgroundPreset?,
    defaultSelected: Boolean,
    onDefault: () -> Unit,
    onCustom: () -> Unit,
    onPreset: (AppBackgroundPreset) -> Unit,
    onBrowse: () -> Unit,
    modifier: Modifier,
) {
    val currentCategoryName = rememberSaveable { mutableStateOf("") }
    // An empty or unknown saved name matches no entry, so null means no category is open.
    val currentCategory = AppBackgroundCategory.entries.firstOrNull { it.name == currentCategoryName.value }
    val portrait = isPortraitWindow()


    val preview: @Composable (Modifier) -> Unit = { previewModifier ->
        previewSection(
            selectedPreset,
            backgroundPath,
            portrait,
            previewModifier
        )
    }

    val contentPane: @Composable (Modifier) -> Unit =
        
        { contentModifier ->
            content(
                currentCategory,
                portrait,
                backgroundPath,
                selectedPreset,
                defaultSelected,
                onDefault,
                onPreset,
                customBackgroundPath,
                onCustom,
                currentCategoryName,
                onBrowse,
                contentModifier
            )
        }

    // Preview and options are stacked in portrait and side by side otherwise.
    if (portrait) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(sdp(16)),
            horizontalAlignment = Alignment.Start,
        ) {
            // In portrait the preview takes 36% of the height left after the 16 spacing, and the
            // options take the rest.
            preview(Modifier.fillMaxWidth().weight(0.36f))
            contentPane(Modifier.fillMaxWidth().weight(0.64f))
        }
    } else {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(sdp(40)),
            verticalAlignment = Alignment.Top,
        ) {
            preview(Modifier.weight(720f).fillMaxHeight())
            // The weights 720 and 600 split the width left over after the 40 spacing, so the
            // preview gets 720/1320, about 55%.
            contentPane(Modifier.weight(600f).fillMaxHeight())
        }
    }
}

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
        Image(
            modifier = Modifier.size(sdp(24)),
            painter = painterResource(imageRes),
            contentDescription = null,
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(iconTintColor)
        )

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
            Spacer(modifier = Modifier.height(ss(8.dp)))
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
