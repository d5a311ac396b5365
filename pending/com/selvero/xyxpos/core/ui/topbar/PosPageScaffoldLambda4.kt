/*
 * Draws several Compose slot bodies from one class: classId picks the branch, and the captured
 * fields plus flag are cast to the types that branch expects. Branch 0 lays out the top bar row:
 * an optional search chip, the date clock, one chip per status item, an optional avatar and the
 * time clock. Branch 1 lays out equal-width cancel and confirm pickup buttons, and the remaining
 * branches draw the default and custom background gallery tiles. Every branch asks the composer
 * whether to run, otherwise skips to the group end, and returns Unit.
 */
package com.selvero.xyxpos.core.ui.topbar

import com.selvero.xyxpos.core.ui.topbar.PosTopBarDateClock
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScopeImpl
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ColorKt
import androidx.core.view.WindowInsetsControllerCompat
import com.selvero.xyxpos.core.ui.Impl23
import com.selvero.xyxpos.core.ui.background.AppBackgroundPreset
import com.selvero.xyxpos.core.ui.pickup.PickupButtonKt
import com.selvero.xyxpos.core.ui.pickup.PickupButtonStyle
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.pos.diningqueue.DiningQueueScreenLambda8
import com.selvero.xyxpos.setting.SettingScreenLambda45
import com.selvero.xyxpos.setting.SettingScreenLambda47
import com.selvero.xyxpos.setting.dialog.RecoveryTasksDialogKt
import com.printer.sdk.utils.XLog
import kotlin.collections.CollectionsKt__IterablesKt

/**
 * Shared composable body for several captured lambdas; [classId] selects which one runs.
 */
class PosPageScaffoldLambda4 : Function3<Any?, Any?, Any?, Any?> {
    /**
     * 0 selects the top bar row, 1 the pickup buttons and 2 the default background tile; any other
     * value falls to the custom background tile.
     */
    @JvmField val classId: Int
    /**
     * Holds a PosTopBarState for classId 0, the cancel callback for 1 and a nullable custom image
     * path for the tile branches; a wrong type here fails with a ClassCastException only when
     * invoke runs.
     */
    @JvmField val source: Any?
    @JvmField val handler: Any?
    @JvmField val flag: Boolean
    /**
     * Holds a Function2 date content for classId 0, the selection MutableState for 1 (set by the
     * second constructor, so it need not be a Function), and the tile click callback otherwise.
     */
    @JvmField val callback: Any?

    constructor(source: Any?, handler: Any?, flag: Boolean, callback: Function<*>, classId: Int) {
        this.classId = classId
        this.source = source
        this.handler = handler
        this.flag = flag
        this.callback = callback
    }

    /**
     * Fixes classId to 1 and stores the arguments where branch 1 reads them: onCancel in source,
     * onConfirm in handler, selection in callback.
     */
    constructor(onCancel: Function0<*>, flag: Boolean, onConfirm: Function1<*, *>, selection: MutableState<*>) {
        this.classId = 1
        this.source = onCancel
        this.flag = flag
        this.handler = onConfirm
        this.callback = selection
    }

    /**
     * p1 is the layout scope, p2 the composer and p3 the changed-flags Int; the casts assume the
     * caller passes them in that order.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        when (classId) {
            0 -> {
                val state = source as PosTopBarState
                val onAction = handler as Function1<*, *>
                val dateContent = callback as Function2<*, *, *>
                val scope = p1 as RowScope
                val composer = p2 as ComposerImpl
                val changedFlags = p3 as Int
                // When the composer reports that nothing relevant changed, the else path calls
                // skipToGroupEnd so the previous output is kept.
                if (composer.shouldExecute((changedFlags and 0x11) != 16, changedFlags and 1)) {
                    if (state.searchVisible) {
                        // Each side of the if opens its own replace group, the hidden side an
                        // empty one, so toggling searchVisible swaps the group instead of
                        // misaligning the slots that follow.
                        composer.startReplaceGroup(1097013629)
                        val searchHint = state.searchHint
                        val changed = composer.changed(onAction)
                        var onSearchClick = composer.rememberedValue()
                        val empty = Composer.Companion.Empty
                        // The click lambda is built once and reused from the slot table; it is
                        // rebuilt only when onAction changes or nothing is remembered yet, so the
                        // chip gets a stable instance across recompositions.
                        if (changed || onSearchClick == empty) {
                            onSearchClick = SettingScreenLambda47(onAction, 2)
                            composer.updateRememberedValue(onSearchClick)
                        }
                        val searchClick = onSearchClick as Function0<*>
                        val changed2 = composer.changed(onAction)
                        var onSearchTextChange = composer.rememberedValue()
                        if (changed2 || onSearchTextChange == empty) {
                            onSearchTextChange = SettingScreenLambda45(onAction, 1)
                            composer.updateRememberedValue(onSearchTextChange)
                        }
                        XLog.PosTopBarSearchChip(searchHint, searchClick, onSearchTextChange as Function1<*, *>, composer, 0)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(1097293280)
                        composer.end(false)
                    }
                    // flag chooses the text colour: CompactTopBarInk when true and a fixed colour
                    // constant otherwise, converted to an ARGB Int before it is passed on.
                    PosTopBarDateClock(
                        flag,
                        ColorKt.toArgb_8_81llA(if (flag) PosPageScaffoldKt.CompactTopBarInk else ColorKt.Color(4294375158L)),
                        dateContent,
                        composer,
                        0,
                    )
                    // One chip per status item in list order, each sharing onAction and flag; an
                    // empty list draws no chips but still opens and closes the group.
                    composer.startReplaceGroup(728139789)
                    val iterator = state.statusItems.iterator()
                    while (iterator.hasNext()) {
                        CollectionsKt__IterablesKt.PosTopBarLiveStatusChip(iterator.next() as PosTopBarStatusUiState, onAction, flag, composer, 0)
                    }
                    composer.end(false)
                    if (state.accountAvatarVisible) {
                        composer.startReplaceGroup(1097741850)
                        PosPageScaffoldKt.PosTopBarAvatar(state.avatarText, state.avatarUrl, composer, 0)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(1097901376)
                        composer.end(false)
                    }
                    // The time clock comes last and is drawn on every run, so it follows the
                    // avatar whenever the avatar is shown.
                    PosPageScaffoldKt.PosTopBarTimeClock(flag, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            1 -> {
                val onCancel = source as Function0<*>
                val onConfirm = handler as Function1<*, *>
                val selection = callback as MutableState<*>
                val scope = p1 as RowScope
                val composer = p2 as ComposerImpl
                var changedFlags = p3 as Int
                // When the caller left the scope's change bits at zero, they are filled from
                // composer.changed(scope): for p3 = 0 and an unchanged scope, changedFlags becomes
                // 2, and 2 and 0x13 = 2, which differs from 18, so the body runs.
                if ((changedFlags and 6) == 0) {
                    changedFlags = changedFlags or (if (composer.changed(scope)) 4 else 2)
                }
                if (composer.shouldExecute((changedFlags and 0x13) != 18, changedFlags and 1)) {
                    // flag true disables cancel here and confirm below; both buttons take weight 1
                    // with fill, so they split the row width equally.
                    val cancelText = Impl23.stringResource(R.string.pickup_cancel, composer)
                    val cancelModifier = scope.weight(1.0f, true)
                    PickupButtonKt.PickupButton_nmWcYOU(cancelText, onCancel, cancelModifier, null, !flag, 0.0f, 0, 0.0f, false, null, 0L, 0, null, null, 0.0f, null, composer, 0, 0, 131048)
                    val confirmText = Impl23.stringResource(R.string.pickup_confirm, composer)
                    val changed = composer.changed(onConfirm)
                    var onConfirmClick = composer.rememberedValue()
                    // The confirm click lambda captures selection and onConfirm and is rebuilt
                    // only when onConfirm changes or the slot is still empty.
                    if (changed || onConfirmClick == Composer.Companion.Empty) {
                        onConfirmClick = DiningQueueScreenLambda8(2, selection, onConfirm)
                        composer.updateRememberedValue(onConfirmClick)
                    }
                    val confirmClick = onConfirmClick as Function0<*>
                    val confirmModifier = scope.weight(1.0f, true)
                    // selection must hold a Set, and confirm is enabled only while flag is false
                    // and at least one item is selected; for example, flag false with an empty set
                    // gives a disabled button.
                    val confirmEnabled = !flag && !(selection.value as Set<*>).isEmpty()
                    PickupButtonKt.PickupButton_nmWcYOU(confirmText, confirmClick, confirmModifier, PickupButtonStyle.PRIMARY, confirmEnabled, 0.0f, 0, 0.0f, false, null, 0L, 0, null, null, 0.0f, null, composer, 3072, 0, 131040)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            2 -> {
                val customPath = source as String?
                val preset = handler as AppBackgroundPreset?
                val onClick = callback as Function0<*>
                val scope = p1 as LazyGridItemScopeImpl
                val composer = p2 as ComposerImpl
                val changedFlags = p3 as Int
                if (composer.shouldExecute((changedFlags and 0x11) != 16, changedFlags and 1)) {
                    // The default tile is selected when neither a custom image nor a preset is chosen.
                    val selected = customPath == null && preset == null
                    RecoveryTasksDialogKt.BackgroundGalleryTile(
                        Impl23.stringResource(R.string.setting_background_default, composer),
                        null, null, selected, flag, onClick, false, composer, 432, 64,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                val customPath = source as String?
                val customSelection = handler as String?
                val onClick = callback as Function0<*>
                val scope = p1 as LazyGridItemScopeImpl
                val composer = p2 as ComposerImpl
                val changedFlags = p3 as Int
                if (composer.shouldExecute((changedFlags and 0x11) != 16, changedFlags and 1)) {
                    // The custom tile shows customPath as its image and counts as selected
                    // whenever customSelection is non-null, even if customPath is null.
                    RecoveryTasksDialogKt.BackgroundGalleryTile(
                        Impl23.stringResource(R.string.setting_background_custom, composer),
                        customPath, null, customSelection != null, flag, onClick, true, composer, 1573248, 0,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
        return Unit
    }
}
