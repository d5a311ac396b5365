/*
 * Draws one appearance setting row inside a lazy list item, taking the composer as the second
 * argument and the change flags as the third, and never reading the first. The captured page state
 * supplies the title and options, and the captured callback is wrapped so the row can report the
 * chosen option. Both branches read the composer slots in the same order: changed() first, then
 * the remembered values, which keeps cached values matched across recompositions.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.setting

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.core.view.WindowInsetsControllerCompat
import com.selvero.xyxpos.core.ui.Impl23

import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.GeneralSettingPageUiState
import com.selvero.xyxpos.setting.component.DmsSettingEntryKt

/**
 * Lazy list items of the appearance settings: [classId] 0 shows the font size group,
 * any other value the card background group.
 */
class SettingAppearanceGroupItem(
    val pageState: GeneralSettingPageUiState,
    val onOptionSelected: Function1<Any?, Any?>,
    val classId: Int,
) : (Any?, Any?, Any?) -> Any? {

    override fun invoke(first: Any?, second: Any?, third: Any?): Any? {
        val composer = second as ComposerImpl
        val changed = third as Int
        when (classId) {
            0 -> {
                // The first argument is true unless bit 4 is set and bit 0 is clear. For example,
                // changed = 16 gives 16, so the composer may skip this body, while changed = 17 or
                // 0 forces it to run.
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    val fontSizeGroup = pageState.fontSizeGroup
                    val title = fontSizeGroup.title
                    val description = fontSizeGroup.description
                    val options = fontSizeGroup.options
                    val optionLambda = SettingOptionLambda(4)
                    // The transform has no keys. It is built only when the slot still holds
                    // Composer.Empty, on the first composition, and is reused on every later one.
                    var transform = composer.rememberedValue()
                    val empty = Composer.Empty
                    if (transform === empty) {
                        transform = SettingOptionTransformLambda(12)
                        composer.updateRememberedValue(transform)
                    }
                    val callback = onOptionSelected
                    // changed() checks the callback against the one seen on the last composition.
                    // A new callback rebuilds the wrapper below, so a selection never reaches an
                    // old callback.
                    val callbackChanged = composer.changed(callback)
                    var onSelect = composer.rememberedValue()
                    if (callbackChanged || onSelect === empty) {
                        onSelect = SettingSelectCallbackLambda(callback, 3)
                        composer.updateRememberedValue(onSelect)
                    }
                    DmsSettingEntryKt.SettingAppearanceOptionRow(title, description, options, optionLambda,
                            transform as Function1<*, *>, false, onSelect as Function1<*, *>, composer, 24576, 32)
                } else {
                    // When nothing changed, the composer jumps over this group's stored slots and
                    // the row drawn earlier stays on screen.
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    val cardBackgroundGroup = pageState.cardBackgroundGroup
                    val title = cardBackgroundGroup.title
                    // The description comes from a string resource here, not from the group state,
                    // so cardBackgroundGroup's own description is never read.
                    val description = Impl23.stringResource(
                            R.string.setting_card_background_description, composer)
                    val options = cardBackgroundGroup.options
                    // This branch passes kinds 0 and 10 where the font size branch passes 4 and
                    // 12. The row call itself is the same.
                    val optionLambda = SettingOptionLambda(0)
                    var transform = composer.rememberedValue()
                    val empty = Composer.Empty
                    if (transform === empty) {
                        transform = SettingOptionTransformLambda(10)
                        composer.updateRememberedValue(transform)
                    }
                    val callback = onOptionSelected
                    val callbackChanged = composer.changed(callback)
                    var onSelect = composer.rememberedValue()
                    if (callbackChanged || onSelect === empty) {
                        onSelect = SettingSelectCallbackLambda(callback, 0)
                        composer.updateRememberedValue(onSelect)
                    }
                    DmsSettingEntryKt.SettingAppearanceOptionRow(title, description, options, optionLambda,
                            transform as Function1<*, *>, false, onSelect as Function1<*, *>, composer, 24576, 32)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
