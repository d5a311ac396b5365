/*
 * Shows a language picker dialog that keeps the user's pending choice in saveable state and
 * previews it in its header. Nothing is applied until confirm, which can apply the choice through
 * LanguageManager and then reports it to the caller. A separate provider builds a context for a
 * given language through LanguageManager and exposes that context, its configuration and a
 * matching layout direction to its content. The header and row composables only draw labels and
 * forward taps, so the dialog alone owns the selection. Every size goes through sdp/ssp, which
 * read LocalComposeAutoSize, and the dialog replaces that local in portrait.
 */
package com.selvero.xyxpos.core.language

import android.text.TextUtils
import android.view.View
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selvero.xyxpos.core.ui.adapt.LocalComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.ordersystem.advertisement.R

/**
 * Tapping a row only changes the pending selection, while the confirm button hands it to
 * onLanguageSelected. The dialog never closes itself on confirm, because onDismiss runs only from
 * a dismiss request or the header close button, so the caller decides whether to hide it after a
 * selection.
 */
@Composable
fun CoreLanguageSelectDialog(
    onDismiss: () -> Unit,
    onLanguageSelected: (AppLanguage) -> Unit,
    currentLanguage: AppLanguage? = null,
    applyImmediately: Boolean,
) {
    val context = LocalContext.current
    // When currentLanguage is null, the starting language is read from LanguageManager on each
    // recomposition.
    val savedCurrentLanguage = currentLanguage ?: LanguageManager.getCurrentLanguage(context)
    // The selection is stored as the enum name String so rememberSaveable can restore it. Keying
    // on the starting name discards a pending tap whenever that starting language changes, for
    // example when the caller passes a different currentLanguage.
    val selectedLanguageName = rememberSaveable(savedCurrentLanguage.name) {
        mutableStateOf(savedCurrentLanguage.name)
    }
    // Maps the stored name back to an entry. If no entry matches, as with a restored name that no
    // longer exists, it falls back to the starting language so the dialog always has a valid
    // selection.
    val semanticLanguage = AppLanguage.entries.firstOrNull { it.name == selectedLanguageName.value }
        ?: savedCurrentLanguage

    // usePlatformDefaultWidth = false removes the platform's width cap, which lets the portrait
    // layout fill the whole window.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // Orientation is judged from the dialog's own constraints, not from the device
            // configuration.
            val isPortrait = maxHeight > maxWidth
            val autoSize = LocalComposeAutoSize.current
            // In portrait the layout is scaled against a fixed 824dp design width.
            val dialogAutoSize = if (isPortrait) {
                // The ratio passed is maxWidth / 824dp, for example 0.5 for a 412dp-wide window.
                autoSize.copy(maxWidth.value, 824f, maxWidth / 824.dp)
            } else {
                autoSize
            }

            // These overrides apply only inside the dialog. An unspecified lineHeight drops the
            // theme's fixed line height, so text uses the font's own height at the scaled sizes.
            CompositionLocalProvider(
                LocalComposeAutoSize provides dialogAutoSize,
                LocalTextStyle provides LocalTextStyle.current.copy(lineHeight = TextUnit.Unspecified),
            ) {
                // In landscape the panel fills the height and is sdp(824) wide, measured with the
                // unmodified autoSize.
                Surface(
                    modifier = if (isPortrait) {
                        Modifier.fillMaxSize()
                    } else {
                        Modifier.fillMaxHeight().width(sdp(824))
                    },
                    shape = RoundedCornerShape(sdp(16)),
                    color = Color.White,
                ) {
                    Column(modifier = Modifier.fillMaxSize()) {
                        LanguageSelectorHeader(
                            semanticLanguage = semanticLanguage,
                            onClose = onDismiss,
                        )

                        // weight(1f) gives the list whatever space is left between the header and
                        // the footer, and the list scrolls when the entries do not fit.
                        LazyColumn(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth()
                                .padding(horizontal = sdp(40), vertical = sdp(12)),
                            verticalArrangement = Arrangement.spacedBy(sdp(6)),
                        ) {
                            // Lists every AppLanguage entry in declaration order. A row counts as
                            // selected by comparing it with the pending pick, not with the applied
                            // language.
                            items(AppLanguage.entries) { language ->
                                LanguageSelectionRow(
                                    language = language,
                                    isSelected = language == semanticLanguage,
                                    onClick = {
                                        selectedLanguageName.value = language.name
                                    },
                                )
                            }
                        }

                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(sdpAtLeast(60f, 96))
                                .border(
                                    sdp(1),
                                    Color(0xFFE5E7EB),
                                    RoundedCornerShape(bottomStart = sdp(16), bottomEnd = sdp(16)),
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // semanticLanguage is read at click time. When applyImmediately is
                            // true, the language is applied before onLanguageSelected runs. When
                            // it is false, the caller receives the choice and nothing here applies
                            // it.
                            Button(
                                onClick = {
                                    if (applyImmediately) {
                                        LanguageManager.applyLanguageInternal(context, semanticLanguage, true)
                                    }
                                    onLanguageSelected(semanticLanguage)
                                },
                                modifier = Modifier
                                    .width(sdp(360))
                                    .height(sdpAtLeast(44f, 72)),
                                shape = RoundedCornerShape(sdp(58)),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFFFF5C00),
                                    contentColor = Color.White,
                                ),
                                contentPadding = PaddingValues(horizontal = sdp(24f), vertical = sdp(8f)),
                            ) {
                                Text(
                                    text = stringResource(R.string.core_language_dialog_confirm),
                                    fontSize = ssp(24),
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * With a null language the content is composed unchanged, with no context created and no locals
 * provided.
 */
@Composable
fun CoreTemporaryLanguageProvider(
    language: AppLanguage?,
    content: @Composable () -> Unit,
) {
    if (language == null) {
        content()
        return
    }

    val sourceContext = LocalContext.current
    // Keyed on both inputs, so the language context is rebuilt only when the source context or the
    // language changes, not on every recomposition.
    val temporaryContext = remember(sourceContext, language) {
        LanguageManager.createTemporaryLanguageContext(sourceContext, language)
    }
    val temporaryConfiguration = temporaryContext.resources.configuration
    // The direction comes from the temporary configuration's locale using the platform's
    // right-to-left rules. For example, an Arabic locale yields Rtl, and anything the platform
    // does not mark as RTL yields Ltr.
    val layoutDirection = if (
        TextUtils.getLayoutDirectionFromLocale(temporaryConfiguration.locale) ==
        View.LAYOUT_DIRECTION_RTL
    ) {
        LayoutDirection.Rtl
    } else {
        LayoutDirection.Ltr
    }

    // Providing all three together keeps string lookups, configuration-based code and layout
    // mirroring in the content consistent with the same language.
    CompositionLocalProvider(
        LocalContext provides temporaryContext,
        LocalConfiguration provides temporaryConfiguration,
        LocalLayoutDirection provides layoutDirection,
        content = content,
    )
}

/**
 * Receives the pending pick from the dialog, so the "current" labels change on every row tap
 * before anything is confirmed.
 */
@Composable
fun LanguageSelectorHeader(
    semanticLanguage: AppLanguage,
    onClose: () -> Unit,
) {
    val currentLanguageNameResId = semanticLanguage.nativeLabelResId

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = sdp(224))
            .background(Color(0xFFFF5C00), RectangleShape)
            .padding(horizontal = sdp(40), vertical = sdp(20)),
        verticalArrangement = Arrangement.spacedBy(sdp(12)),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // contentDescription is null, so accessibility services treat the icon as decorative.
            Image(
                painter = painterResource(R.drawable.ic_language_selector),
                contentDescription = null,
                modifier = Modifier.size(sdp(32)),
            )
            Spacer(modifier = Modifier.width(sdp(12)))
            val headerText = stringResource(R.string.core_language_dialog_title)
            Text(
                text = headerText,
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = ssp(30),
                fontWeight = FontWeight.SemiBold,
            )
            // offset moves the button 32sdp toward the end edge and 12sdp up into the header
            // padding without changing the Row's measured layout. In RTL the horizontal shift
            // mirrors toward the left.
            CoreDialogCloseButton(
                onClick = onClose,
                modifier = Modifier.offset(x = sdp(32), y = sdp(-12)),
                containerColor = Color.Transparent,
                contentColor = Color.White,
            )
        }

        // Both Texts in this card resolve the same nativeLabelResId, once as a small line under
        // the caption and once larger at the end.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(sdpAtLeast(72f, 84))
                .background(Color(0x1AFFFFFF), RoundedCornerShape(sdp(14)))
                .padding(horizontal = sdp(24), vertical = sdpAtLeast(4f, 6)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(sdp(4)),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.core_language_dialog_current),
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = sspAtLeast(8f, 14),
                )
                Text(
                    text = stringResource(currentLanguageNameResId),
                    color = Color.White,
                    fontSize = ssp(20),
                    fontWeight = FontWeight.Medium,
                )
            }
            Text(
                text = stringResource(currentLanguageNameResId),
                color = Color.White,
                fontSize = ssp(24),
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
fun LanguageSelectionRow(
    language: AppLanguage,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    // The whole row is the click target. The border width is the same in both states and only its
    // color changes, so selecting a row does not alter how it looks in size.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(sdpAtLeast(50f, 64)),
        shape = RoundedCornerShape(sdp(10)),
        color = if (isSelected) Color(0xFFFFF7ED) else Color(0xFFF9FAFB),
        border = BorderStroke(
            width = sdp(2),
            color = if (isSelected) Color(0xFFFF5C00) else Color.Transparent,
        ),
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each language is labelled with its own nativeLabelResId string rather than a name in
            // the UI language.
            Text(
                text = stringResource(language.nativeLabelResId),
                modifier = Modifier.padding(start = sdp(22)),
                color = Color.Black,
                fontSize = ssp(18),
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
