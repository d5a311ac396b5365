/*
 * Packs the arguments of seven different composables into one class with four untyped slots, a
 * Boolean and two Ints, so each can be drawn from a single no-argument invoke. Each constructor
 * fixes a variant and writes its arguments into the slots in its own order. invoke switches on the
 * variant, casts the slots back and calls the matching composable. The slot a constructor writes
 * and the cast invoke applies must agree, or the cast throws at call time.
 */
package com.selvero.xyxpos.setting

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.ui.pickup.PickupScreenSettingsDialog
import com.selvero.xyxpos.core.ui.topbar.PosTopBarAction
import com.selvero.xyxpos.core.ui.topbar.PosTopBarState
import com.selvero.xyxpos.core.ui.topbar.PosTopBarTrailingContent
import com.selvero.xyxpos.core.ui.widght.CoreDropdownMenu
import com.selvero.xyxpos.ordersystem.activation.ActivationFooter
import com.selvero.xyxpos.pos.diningqueue.DiningQueueTerminalTopBar
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import com.selvero.xyxpos.setting.component.SettingShopDeviceRowCard

class SettingScreenLambda50 {
    /**
     * Variants 0 and 2 come only from the general constructor, while the others each have a
     * dedicated one; any value other than 0 to 5 draws the shop-device row.
     */
    val variant: Int
    val first: Any?
    val second: Any?
    val flag: Boolean
    val third: Any?
    val fourth: Any?
    val firstInt: Int
    /**
     * firstInt and secondInt hold the caller's changed and defaults values, except in variant 5,
     * where they carry the two Ints given to the top bar.
     */
    val secondInt: Int

    constructor(
        state: SettingShopDeviceUiState?,
        modifier: Modifier?,
        flag: Boolean,
        firstAction: Function1<*, *>?,
        secondAction: Function1<*, *>?,
        changed: Int,
        defaults: Int,
    ) {
        // Arguments keep their declaration order, which is how the default branch reads them.
        variant = 6
        first = state
        second = modifier
        this.flag = flag
        third = firstAction
        fourth = secondAction
        firstInt = changed
        secondInt = defaults
    }

    // Variant selects which composable this lambda restarts. Every captured value is passed; a
    // null slot takes the parameter's default where the composable has one.
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        when (variant) {
            0 -> {
                // The title must be non-null; the other three slots may be null and are passed as
                // they are.
                val title = first as String
                val subtitle = second as String?
                val actionText = third as String?
                val action = fourth as Function0<Unit>?
                SettingGroupTitle(title, subtitle, actionText, action, flag)
            }
            1 -> {
                val list = first as List<PickupScreenConfig>
                val firstAction = fourth as () -> Unit
                val secondAction = second as () -> Unit
                val content = third as suspend (List<PickupScreenConfig>) -> Unit
                PickupScreenSettingsDialog(list, firstAction, secondAction, flag, content)
            }
            2 -> {
                val state = first as PosTopBarState
                val action = second as (PosTopBarAction) -> Unit
                val content = third as @Composable () -> String?
                val modifier = fourth as Modifier?
                PosTopBarTrailingContent(state, action, content, modifier ?: Modifier, flag)
            }
            3 -> {
                val action = fourth as () -> Unit
                val modifier = first as Modifier?
                val scrollState = second as ScrollState?
                val content = third as @Composable ColumnScope.() -> Unit
                // With no scroll state given, rememberScrollState supplies one kept by the
                // composition, and a null modifier becomes the plain Modifier.
                CoreDropdownMenu(flag, action, modifier ?: Modifier, scrollState ?: rememberScrollState(), content)
            }
            4 -> {
                // Both texts are cast to non-null String, so a null text given to the variant 4
                // constructor throws here.
                val firstText = first as String
                val secondText = second as String
                val action = fourth as () -> Unit
                val modifier = third as Modifier?
                ActivationFooter(firstText, secondText, action, modifier ?: Modifier, flag)
            }
            5 -> {
                val firstAction = fourth as () -> Unit
                val secondAction = first as () -> Unit
                val thirdAction = second as () -> Unit
                val fourthAction = third as () -> Unit
                // Variant 5 stores no changed mask, because firstInt and secondInt are real
                // arguments to the top bar.
                DiningQueueTerminalTopBar(flag, firstInt, secondInt, firstAction, secondAction, thirdAction, fourthAction)
            }
            else -> {
                // Null callbacks become empty lambdas, so the card always receives two callable
                // actions; a null state makes this cast throw.
                val state = first as SettingShopDeviceUiState
                val modifier = second as Modifier?
                val firstAction = third as ((SettingShopDeviceUiState) -> Unit)?
                val secondAction = fourth as ((SettingShopDeviceUiState) -> Unit)?
                SettingShopDeviceRowCard(state, modifier ?: Modifier, flag, firstAction ?: {}, secondAction ?: {})
            }
        }
    }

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
        // Slots are stored in the order given, so the caller must match the branch for the
        // variant; variant 2, for example, expects state, action, content, modifier.
        this.variant = variant
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
        this.flag = flag
        firstInt = changed
        secondInt = defaults
    }

    constructor(
        firstText: String?,
        secondText: String?,
        action: Function0<*>?,
        modifier: Modifier?,
        flag: Boolean,
        changed: Int,
        defaults: Int,
    ) {
        // The modifier goes to third and the action to fourth, the reverse of parameter order,
        // which is how branch 4 reads them.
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
        // The list goes first, the first action fourth, the second action second and the content
        // third, the same layout branch 1 reads.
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
        // variantTag is not read. The four actions fill all four slots in rotated order, with the
        // first action in fourth, and branch 5 reads them back in that order.
        variant = 5
        this.flag = flag
        firstInt = firstValue
        secondInt = secondValue
        fourth = firstAction
        first = secondAction
        second = thirdAction
        third = fourthAction
    }

    constructor(
        flag: Boolean,
        action: Function0<*>?,
        modifier: Modifier?,
        scrollState: ScrollState?,
        content: (@Composable ColumnScope.() -> Unit)?,
        changed: Int,
        defaults: Int,
    ) {
        // The action goes fourth, the modifier first, the scroll state second and the content
        // third, matching branch 3.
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
