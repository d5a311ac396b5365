/*
 * Draws the settings body for the selected section. With no UI state it shows a placeholder titled
 * from the matching navigation item if the screen is supported, and nothing otherwise. With state
 * it shows a full-size lazy list whose items come from SettingScreenLambda8. The list state and
 * that item builder are stored in the composition and reused. The list state is replaced when the
 * section changes, and the builder is rebuilt when any input compared through changed differs.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.setting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValuesImpl
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.unit.DpKt

import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt
import com.selvero.xyxpos.setting.bean.SettingNavigationItemUiState
import com.selvero.xyxpos.setting.bean.SettingScreenUiState
import com.selvero.xyxpos.setting.bean.SettingSection

import okhttp3.internal.http2.`ErrorCode$EnumUnboxingLocalUtility`

/**
 * Captures every input the body reads; the callbacks are typed only by arity, are never called
 * here and go unchanged to SettingScreenLambda8.
 */
class SettingScreenLambda7(
    val state: SettingScreenUiState?,
    val isSupported: Boolean,
    val navigationItems: List<SettingNavigationItemUiState>,
    val selectedSection: SettingSection,
    val onTerminalIdChange: Function1<*, *>?,
    val onTableCountDraftChange: Function1<*, *>?,
    val enableKeepScreenOn: Boolean,
    val isScreenBrightnessAuto: Boolean,
    val onDiningModePhoneChange: Function1<*, *>?,
    val onDiningModeLabelChange: Function1<*, *>?,
    val onChangeWeb: Function0<*>?,
    val onCheckUpdateClick: Function1<*, *>?,
    val onCategoryRowClick: Function1<*, *>?,
    val onProductRowClick: Function1<*, *>?,
    val onProductAddClick: Function1<*, *>?,
    val onDeviceOpenDrawerSetChange: Function2<*, *, *>?,
    val onDeviceSettingsClick: Function1<*, *>?,
) : Function2<Any?, Any?, Unit> {
    /**
     * Both arguments are cast directly, so anything other than a ComposerImpl and an Int throws
     * ClassCastException.
     */
    override fun invoke(composerArg: Any?, changedArg: Any?) {
        val composer = composerArg as ComposerImpl
        val changed = changedArg as Int
        // The body runs when the low two bits of changed are not 2; otherwise shouldExecute
        // decides from bit 0, and a false result keeps the previous content via skipToGroupEnd.
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            val uiState = state
            val section = selectedSection
            if (uiState == null) {
                // Each branch opens its own replace group with a distinct key and closes it with
                // end(false), so a switch between null and non-null state swaps whole groups;
                // every start needs exactly one end.
                composer.startReplaceGroup(601670943)
                if (isSupported) {
                    composer.startReplaceGroup(601707027)
                    // If several items share the section the first wins; if none matches or its
                    // title is null, the placeholder gets an empty title.
                    val selectedItem = navigationItems.firstOrNull { it.section == section }
                    val title = selectedItem?.title
                    SettingScreenKt.SettingContentPlaceholder(title ?: "", composer, 0)
                    composer.end(false)
                } else {
                    // An unsupported screen still opens and closes an empty group, so nothing is
                    // drawn but the groups stay balanced.
                    composer.startReplaceGroup(601899227)
                    composer.end(false)
                }
                composer.end(false)
            } else {
                composer.startReplaceGroup(602050445)
                // A fresh list state is created whenever the section changes.
                val sectionChanged = composer.changed(section.ordinal)
                var rememberedState = composer.rememberedValue()
                val empty = Composer.Empty
                if (sectionChanged || rememberedState === empty) {
                    // Index 0 and offset 0, so switching sections shows the new list from its
                    // first item.
                    rememberedState = LazyListState(0, 0)
                    composer.updateRememberedValue(rememberedState)
                }
                val listState = rememberedState as LazyListState
                val listModifier = SizeKt.FillWholeMaxSize
                // The value handed to the helper is 16 for CUSTOMER_DISPLAY and 32 for every other
                // section.
                val horizontalPadding = if (section == SettingSection.CUSTOMER_DISPLAY) {
                    `ErrorCode$EnumUnboxingLocalUtility`.m(composer, -1088943540, 16, composer, false)
                } else {
                    `ErrorCode$EnumUnboxingLocalUtility`.m(composer, -1088943092, 32, composer, false)
                }
                val verticalPadding = ComposeAutoSizeKt.sdp(32, composer)
                // The horizontal value is used for start and end, and 32 sdp for top and bottom;
                // items are then spaced 24 sdp apart.
                val contentPadding = PaddingValuesImpl(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
                val startArrangement = Arrangement.Start
                val spacing = Arrangement.spacedBy_0680j_4(ComposeAutoSizeKt.sdp(24, composer))
                // The non-short-circuit or makes every changed call run each time; each call
                // checks and updates its own slot in order, so skipping or reordering one shifts
                // all later comparisons.
                var invalid = composer.changed(section.ordinal) or composer.changed(uiState)
                invalid = invalid or composer.changed(onTerminalIdChange)
                invalid = invalid or composer.changed(onTableCountDraftChange)
                invalid = invalid or composer.changed(enableKeepScreenOn)
                invalid = invalid or composer.changed(isScreenBrightnessAuto)
                invalid = invalid or composer.changed(onDiningModePhoneChange)
                invalid = invalid or composer.changed(onDiningModeLabelChange)
                invalid = invalid or composer.changed(onChangeWeb)
                invalid = invalid or composer.changed(onCheckUpdateClick)
                invalid = invalid or composer.changed(onCategoryRowClick)
                invalid = invalid or composer.changed(onProductRowClick)
                invalid = invalid or composer.changed(onProductAddClick)
                invalid = invalid or composer.changed(onDeviceOpenDrawerSetChange)
                invalid = invalid or composer.changed(onDeviceSettingsClick)
                var listContent = composer.rememberedValue()
                // The builder is recreated only on first composition or when an input differs;
                // otherwise the stored instance is passed again.
                if (invalid || listContent === empty) {
                    val contentBuilder = SettingScreenLambda8(
                        section,
                        uiState,
                        onTerminalIdChange,
                        onTableCountDraftChange,
                        enableKeepScreenOn,
                        isScreenBrightnessAuto,
                        onDiningModePhoneChange,
                        onDiningModeLabelChange,
                        onChangeWeb,
                        onCheckUpdateClick,
                        onCategoryRowClick,
                        onProductRowClick,
                        onProductAddClick,
                        onDeviceOpenDrawerSetChange,
                        onDeviceSettingsClick
                    )
                    composer.updateRememberedValue(contentBuilder)
                    listContent = contentBuilder
                }
                // The nulls, false and the two trailing ints after the spacing are passed as
                // given.
                DpKt.LazyColumn(
                    listModifier,
                    listState,
                    contentPadding,
                    spacing,
                    null,
                    null,
                    false,
                    null,
                    listContent as Function1<*, *>,
                    composer,
                    6,
                    488
                )
                composer.end(false)
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
