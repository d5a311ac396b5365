package com.selvero.xyxpos.setting.dialog

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.widget.ImageView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.selvero.xyxpos.core.ui.background.AppBackgroundPreset
import com.selvero.xyxpos.ordersystem.advertisement.R
import kotlinx.coroutines.launch
import java.io.File

@Composable
fun SettingBackgroundImageDialog(
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var showDialog by remember { mutableStateOf(false) }

    var backgroundImagePath by rememberSaveable { mutableStateOf("") }
    var backgroundImageName by rememberSaveable { mutableStateOf("") }
    var preset by rememberSaveable { mutableStateOf<AppBackgroundPreset?>(null) }
    var selectedImagePath by rememberSaveable { mutableStateOf("") }

    var imgDialog by rememberSaveable { mutableStateOf(false) }
    val confirmReset = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        selectedImagePath = backgroundImagePath
        showDialog = true
    }

    val picker =
        rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) {
            // The settings screen returns no permission result, so access is checked again on
            // return and the file dialog opens only if it was granted there.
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
        SettingBackgroundFileDialog(
            { imgDialog = false },
            {
                // A picked file becomes both the current path and the remembered name, and any
                // preset is dropped so only one background source is active.
                backgroundImageName = it
                backgroundImagePath = it
                preset = null
                imgDialog = false
            },
        )
        // Returning early keeps the settings content out of composition while the file dialog is
        // open.
        return
    }
    val showConfirm = showDialog && !confirmReset.value
    SettingBackgroundDialogContent(
        backgroundImagePath,
        backgroundImageName,
        showConfirm,
        confirmReset.value,
        { if (!confirmReset.value) onDismiss() },
        {
            // Only the path is cleared; the name stays so the same file can be restored without
            // picking again.
            backgroundImagePath = ""
            preset = null
        },
        {
            // With no remembered file there is nothing to restore, so the picker opens instead.
            if (backgroundImageName.isEmpty()) {
                openPicker()
            } else {
                backgroundImagePath = backgroundImageName
                preset = null
            }
        },
        openPicker,
        {
            scope.launch {
                // Set before dismissing so that later dismiss requests from the content are
                // ignored.
                confirmReset.value = true
                onDismiss()
            }
        },
        preset,
        { selected ->
            preset = selected
            // Choosing a preset clears the custom path, keeping the two mutually exclusive.
            backgroundImagePath = ""
        },
    )
}

@Composable
fun SettingBackgroundImagePreview(
    imagePath: String,
    modifier: Modifier,
    defaultImageRes: Int = R.mipmap.pos_base_bg,
    scaleType: ImageView.ScaleType? = ImageView.ScaleType.CENTER_CROP,
) {
    AndroidView(
        factory = { ctx ->
            ImageView(ctx).apply {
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
                view.setImageResource(defaultImageRes)
            }
        },
    )
}
