@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.setting

import androidx.compose.foundation.ScrollState
import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier

import com.selvero.xyxpos.core.ui.pickup.PickupBoardKt
import com.selvero.xyxpos.core.ui.topbar.PosPageScaffoldKt
import com.selvero.xyxpos.core.ui.topbar.PosTopBarState
import com.selvero.xyxpos.core.ui.widght.CoreEmptyViewKt
import com.selvero.xyxpos.ordersystem.activation.ActivationScreenKt
import com.selvero.xyxpos.pos.diningqueue.DiningQueueButtonKt
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import com.selvero.xyxpos.setting.component.DmsSettingEntryKt

/**
 * One restart lambda shared by seven composables. Each constructor fixes the variant and packs the
 * arguments into the four generic slots in its own order. The casts in the matching invoke branch
 * must use that same order, or the wrong argument is passed.
 */
class SettingScreenLambda50 : Function2<Any?, Any?, Unit> {
    val variant: Int
    val first: Any?
    val second: Any?
    val flag: Boolean
    val third: Any?
    val fourth: Any?
    val firstInt: Int
    val secondInt: Int

    /**
     * Variant 6 is SettingShopDeviceRowCard, which is also what any unlisted variant runs.
     */
    constructor(
        state: SettingShopDeviceUiState?,
        modifier: Modifier?,
        flag: Boolean,
        firstAction: Function1<*, *>?,
        secondAction: Function1<*, *>?,
        changed: Int,
        defaults: Int,
    ) {
        variant = 6
        first = state
        second = modifier
        this.flag = flag
        third = firstAction
        fourth = secondAction
        firstInt = changed
        secondInt = defaults
    }

    // Variant selects which composable this lambda restarts.
    override fun invoke(composerArg: Any?, changedArg: Any?) {
        when (variant) {
            0 -> {
                val title = first as String?
                val subtitle = second as String?
                val actionText = third as String?
                val action = fourth as Function0<*>?
                val composer = composerArg as ComposerImpl
                // The stored changed flags get the force bit set, and secondInt is handed on
                // unchanged as the defaults mask.
                val changedFlags = AnchoredGroupPath.updateChangedFlags(firstInt or 1)
                SettingScreenKt.SettingGroupTitle(title, subtitle, actionText, action, flag, composer, changedFlags, secondInt)
            }
            1 -> {
                // For variant 1 the first action sits in fourth and the second in second, matching
                // the list constructor.
                val list = first as List<*>?
                val firstAction = fourth as Function0<*>?
                val secondAction = second as Function0<*>?
                val content = third as Function2<*, *, *>?
                val composer = composerArg as ComposerImpl
                val changedFlags = AnchoredGroupPath.updateChangedFlags(firstInt or 1)
                PickupBoardKt.PickupScreenSettingsDialog(list, firstAction, secondAction, flag, content, composer,
                    changedFlags, secondInt)
            }
            2 -> {
                val state = first as PosTopBarState?
                val action = second as Function1<*, *>?
                val content = third as Function2<*, *, *>?
                val modifier = fourth as Modifier?
                val composer = composerArg as ComposerImpl
                val changedFlags = AnchoredGroupPath.updateChangedFlags(firstInt or 1)
                PosPageScaffoldKt.PosTopBarTrailingContent(state, action, content, modifier, flag, composer,
                    changedFlags, secondInt)
            }
            3 -> {
                // Variant 3 keeps the action in fourth and the modifier in first, as its
                // constructor stores them.
                val action = fourth as Function0<*>?
                val modifier = first as Modifier?
                val scrollState = second as ScrollState?
                val content = third as ComposableLambdaImpl?
                val composer = composerArg as ComposerImpl
                val changedFlags = AnchoredGroupPath.updateChangedFlags(firstInt or 1)
                CoreEmptyViewKt.CoreDropdownMenu_ILWXrKs(flag, action, modifier, scrollState, content, composer,
                    changedFlags, secondInt)
            }
            4 -> {
                val firstText = first as String?
                val secondText = second as String?
                val action = fourth as Function0<*>?
                val modifier = third as Modifier?
                val composer = composerArg as ComposerImpl
                val changedFlags = AnchoredGroupPath.updateChangedFlags(firstInt or 1)
                ActivationScreenKt.ActivationFooter(firstText, secondText, action, modifier, flag, composer,
                    changedFlags, secondInt)
            }
            5 -> {
                val firstAction = fourth as Function0<*>?
                val secondAction = first as Function0<*>?
                val thirdAction = second as Function0<*>?
                val fourthAction = third as Function0<*>?
                val composer = composerArg as ComposerImpl
                // Variant 5 stores no changed mask, because firstInt and secondInt are real
                // arguments to the top bar. So only the force bit is passed.
                val changedFlags = AnchoredGroupPath.updateChangedFlags(1)
                DiningQueueButtonKt.DiningQueueTerminalTopBar(flag, firstInt, secondInt, firstAction, secondAction,
                    thirdAction, fourthAction, composer, changedFlags)
            }
            else -> {
                val state = first as SettingShopDeviceUiState?
                val modifier = second as Modifier?
                val firstAction = third as Function1<*, *>?
                val secondAction = fourth as Function1<*, *>?
                val composer = composerArg as ComposerImpl
                val changedFlags = AnchoredGroupPath.updateChangedFlags(firstInt or 1)
                DmsSettingEntryKt.SettingShopDeviceRowCard(state, modifier, flag, firstAction, secondAction, composer,
                    changedFlags, secondInt)
            }
        }
    }

    /**
     * Stores the slots in the order given and takes the variant from the caller. The slot order
     * must match that variant's casts in invoke.
     */
    constructor(
        first: Any?,
        second: Any?,
        third: Any?,
        fourth: Any?,
        flag: Boolean,
        changed: Int,
        defaults: Int,
        variant: Int,
    ) {
        this.variant = variant
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
        this.flag = flag
        firstInt = changed
        secondInt = defaults
    }

    /**
     * Variant 4 stores the action in fourth and the modifier in third.
     */
    constructor(
        firstText: String?,
        secondText: String?,
        action: Function0<*>?,
        modifier: Modifier?,
        flag: Boolean,
        changed: Int,
        defaults: Int,
    ) {
        variant = 4
        first = firstText
        second = secondText
        fourth = action
        third = modifier
        this.flag = flag
        firstInt = changed
        secondInt = defaults
    }

    constructor(
        list: List<*>?,
        firstAction: Function0<*>?,
        secondAction: Function0<*>?,
        flag: Boolean,
        content: Function2<*, *, *>?,
        changed: Int,
        defaults: Int,
    ) {
        variant = 1
        first = list
        fourth = firstAction
        second = secondAction
        this.flag = flag
        third = content
        firstInt = changed
        secondInt = defaults
    }

    // The trailing Int only selects the dining queue top bar variant.
    constructor(
        flag: Boolean,
        firstValue: Int,
        secondValue: Int,
        firstAction: Function0<*>?,
        secondAction: Function0<*>?,
        thirdAction: Function0<*>?,
        fourthAction: Function0<*>?,
        variantTag: Int,
    ) {
        // The variantTag value is never read, so any value yields variant 5.
        variant = 5
        this.flag = flag
        firstInt = firstValue
        secondInt = secondValue
        fourth = firstAction
        first = secondAction
        second = thirdAction
        third = fourthAction
    }

    /**
     * Variant 3 covers CoreDropdownMenu, with flag as its first argument.
     */
    constructor(
        flag: Boolean,
        action: Function0<*>?,
        modifier: Modifier?,
        scrollState: ScrollState?,
        content: ComposableLambdaImpl?,
        changed: Int,
        defaults: Int,
    ) {
        variant = 3
        this.flag = flag
        fourth = action
        first = modifier
        second = scrollState
        third = content
        firstInt = changed
        secondInt = defaults
    }
}
