/*
 * Holds five values and, when invoked during composition, draws one of four setting-screen pieces
 * from them: a navigation panel or its placeholder, a centred title above cancel and confirm
 * buttons, a clickable language row with a dropdown icon, or content drawn by a
 * PosTopBarApprovalDialogBridge. Every constructor feeds the private one, either fixing kind or
 * taking it from the caller, and flag takes a different meaning in each body.
 */
package com.selvero.xyxpos.setting

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign

import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.cancelButtonContent
import com.selvero.xyxpos.core.ui.topbar.PosTopBarApprovalDialogBridge
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.ordersystem.ui.PermissionPageKtLambda2
import com.selvero.xyxpos.pos.diningqueue.DiningQueueScreenKtLambda9
import com.selvero.xyxpos.setting.bean.SettingSection

/**
 * Composable bodies that share one capture layout; [kind] selects which body runs.
 */
class SettingScreenKtLambda0 private constructor(
    val kind: Int,
    val flag: Boolean,
    val first: Any?,
    val second: Any?,
    val third: Any?,
) {
    /**
     * Sets kind to 3, which invoke handles in its else branch; bridge, id and onDismiss become
     * first, second and third, and changed is accepted but never stored, so it has no effect.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(
        bridge: PosTopBarApprovalDialogBridge,
        id: Long?,
        flag: Boolean,
        onDismiss: () -> Unit,
        changed: Int,
    ) : this(3, flag, bridge, id, onDismiss)

    constructor(
        title: String,
        flag: Boolean,
        onCancel: () -> Unit,
        onConfirm: () -> Unit,
    ) : this(1, flag, title, onCancel, onConfirm)

    /**
     * Takes kind last and forwards it unchanged, so callers must pass values whose runtime types
     * match that branch's casts; kind 0 with a non-SettingSection first value throws
     * ClassCastException inside invoke.
     */
    constructor(
        flag: Boolean,
        first: Any?,
        second: Any?,
        third: Any?,
        kind: Int,
    ) : this(kind, flag, first, second, third)

    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        // Only 0, 1 and 2 have their own branches; 3 and any other value, negatives included, fall
        // to the bridge call.
        when (kind) {
            0 -> {
                val section = first as SettingSection
                val sections = second as List<SettingSection>
                val onSectionSelected = third as (SettingSection) -> Unit
                // When flag is false the section, list and callback are ignored and only the
                // placeholder is drawn.
                if (flag) {
                    SettingNavigationPanel(section, sections, onSectionSelected)
                } else {
                    SettingNavigationPlaceholder()
                }
            }
            1 -> {
                val title = first as String
                val onCancel = second as () -> Unit
                val onConfirm = third as () -> Unit
                Column(
                    modifier = Modifier.padding(28.sdp()),
                    verticalArrangement = Arrangement.spacedBy(24.sdp()),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = title,
                        modifier = Modifier.fillMaxWidth(),
                        fontSize = 22.ssp(),
                        textAlign = TextAlign.Center,
                        lineHeight = 32.ssp(),
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(16.sdp()),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The cancel button is only offered when the flag is not set
                        if (!flag) {
                            // Both buttons take weight 1f, so when both are shown they split the
                            // row evenly, and when cancel is left out the confirm button fills the
                            // whole width.
                            OutlinedButton(
                                onClick = onCancel,
                                modifier = Modifier.weight(1f),
                                contentPadding = PaddingValues(horizontal = 24f.sdp(), vertical = 8f.sdp()),
                                content = cancelButtonContent,
                            )
                        }
                        Button(
                            onClick = onConfirm,
                            modifier = Modifier.weight(1f),
                            contentPadding = PaddingValues(horizontal = 24f.sdp(), vertical = 8f.sdp()),
                        ) {
                            // The confirm content is built from the fixed value 1 and the same
                            // flag, then invoked on the button's row scope.
                            PermissionPageKtLambda2(1, flag)(this)
                        }
                    }
                }
            }
            2 -> {
                val expandedState = first as MutableState<Boolean>
                val languageName = second as String?
                val textStyle = third as TextStyle?
                val onClick = remember<() -> Unit> { DiningQueueScreenKtLambda9(expandedState, 4) }
                // The remembered click handler has no keys, so it keeps the expandedState from the
                // first composition even if a later one passes a different state; clicks are
                // ignored while flag is false, but the label and icon still show.
                Row(
                    modifier = Modifier
                        .clickable(enabled = flag, onClick = onClick)
                        .padding(horizontal = 28.sdp(), vertical = 12.sdp()),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Unknown language names fall back to English; no name shows the mixed label
                    val label = if (languageName != null) {
                        // Compares against each constant's exact name, case included, and takes
                        // the first match.
                        val language = AppLanguage.entries.firstOrNull { it.name == languageName }
                        stringResource((language ?: AppLanguage.ENGLISH).nativeLabelResId)
                    } else {
                        stringResource(R.string.pickup_mixed)
                    }
                    // The explicit colour, size 24 and line height 36 override those attributes of
                    // the supplied or default style; the style only contributes its other
                    // attributes.
                    Text(
                        text = label,
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF19191C),
                        fontSize = 24.ssp(),
                        lineHeight = 36.ssp(),
                        style = textStyle ?: LocalTextStyle.current,
                    )
                    // The Unspecified tint keeps the drawable's own colours, and the null
                    // description marks the icon as decorative.
                    Icon(
                        painter = painterResource(R.drawable.pickup_dropdown),
                        contentDescription = null,
                        modifier = Modifier.size(24.sdp()),
                        tint = Color.Unspecified,
                    )
                }
            }
            else -> {
                val bridge = first as PosTopBarApprovalDialogBridge
                bridge.Content(second as Long?, flag, third as () -> Unit)
            }
        }
    }
}
