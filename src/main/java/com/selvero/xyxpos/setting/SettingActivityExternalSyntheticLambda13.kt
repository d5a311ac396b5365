/*
 * Runs one numbered action on two untyped captured values, casting both to the types that branch
 * expects: a shop device unbind confirmation, a guarded action call, settings option clicks,
 * device group and card clicks, and a fallback that shuts a selector. Every branch except kind 6
 * returns Unit, while kind 6 returns whatever its wrapped action returns. A value whose type does
 * not match the id's branch fails its cast with ClassCastException. Slow saves and the unbind are
 * launched on the activity's lifecycle scope, while quick state changes happen inline.
 */
package com.selvero.xyxpos.setting

import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.coroutine.Trace
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.ui.card.AppCardBackgroundStore
import com.selvero.xyxpos.core.ui.font.AppFontScaleLevel
import com.selvero.xyxpos.core.ui.font.AppFontScaleStore
import com.selvero.xyxpos.ordersystem.device.DeviceFreshActivationScope
import com.selvero.xyxpos.setting.bean.SettingDeviceCardUiState
import com.selvero.xyxpos.setting.bean.SettingDeviceGroupUiState
import com.selvero.xyxpos.setting.bean.SettingOptionKey
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import com.selvero.xyxpos.sync.core.LanDiscoveryResponder
import java.nio.channels.Selector

/**
 * Shared callback that runs one of several captured actions, chosen by [id],
 * on the two captured values [first] and [second].
 */
class SettingActivityExternalSyntheticLambda13(val first: Any?, val id: Int, val second: Any?) : () -> Any? {


    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(): Any? {
        // Kind 6 is DeviceFreshActivationScope.commit's guard; kinds 0 and 17-19 are the ones SettingActivity constructs; the other first-commit kinds stand in
        // SettingActivityExternalSyntheticLambda13SpareBranches. Any other id falls through to the
        // selector cleanup branch at the end, so an unknown id never throws here.
        return when (id) {
            0 -> {
                val activity = first as SettingActivity
                val state = second as SettingShopDeviceUiState
                // The delete target is cleared before the guard, so the confirmation closes even
                // when the unbind is skipped.
                activity.shopDeviceDeleteTarget = null
                // Skips the unbind while the page is already loading or this device already has an
                // unbind pending, so repeated taps submit at most once.
                if (!activity.shopDevicePageUiState.loading && !state.unbindPending) {
                    // Loading is set before the launch, so a second tap arriving while the
                    // coroutine runs sees loading and does nothing.
                    activity.shopDevicePageUiState = activity.shopDevicePageUiState.copy(true, null)
                    Trace.launchIsolated(activity.lifecycleScope) { activity.unbindShopDevice(state) }
                }
                Unit
            }
            6 -> {
                val scope = first as DeviceFreshActivationScope
                val action = second as () -> Any?
                scope.requireAssignmentUnchanged()
                action()
            }
            17 -> {
                val allSourcesKey = SettingOptionKey.ORDER_SOURCE_ALL
                val activity = first as SettingActivity
                val optionKey = second as SettingOptionKey
                // The choice is made by ordinal, so reordering the SettingOptionKey entries
                // changes which action each key triggers.
                when (optionKey.ordinal) {
                    0 -> AppFontScaleStore.setLevel(AppFontScaleLevel.DEFAULT)
                    1 -> AppFontScaleStore.setLevel(AppFontScaleLevel.LARGE)
                    2 -> AppFontScaleStore.setLevel(AppFontScaleLevel.EXTRA_LARGE)
                    3, 4, 5 -> {
                        // Background options change nothing when the summary does not support
                        // them, or when the key carries no card background level.
                        if (activity.generalSystemSummary.supportsBackgroundSettings) {
                            val cardBackgroundLevel = optionKey.cardBackgroundLevel
                            if (cardBackgroundLevel != null) {
                                // The in-memory level is set first, and the value is then
                                // persisted asynchronously with apply.
                                AppCardBackgroundStore._level.value = cardBackgroundLevel
                                AppCardBackgroundStore.sharedPreferences?.edit()
                                    ?.putString("card_background_level", cardBackgroundLevel.storageValue)
                                    ?.apply()
                            }
                        }
                    }
                    // Ordinal 6 resets the order source selection to the all-sources key alone.
                    6 -> activity.saveBusinessPreferences(setOf(allSourcesKey), activity.orderVoicePromptEnabled)
                    7, 8, 9, 10, 11 -> {
                        // All-sources is removed before toggling, so it is never mixed with
                        // specific sources; from {ALL}, tapping ordinal 7 gives {7}, and tapping
                        // it again empties the set, which falls back to {ALL}.
                        val selected = activity.selectedOrderSourceOptions - allSourcesKey
                        val updated = if (selected.contains(optionKey)) selected - optionKey else selected + optionKey
                        activity.saveBusinessPreferences(
                            if (updated.isEmpty()) setOf(allSourcesKey) else updated,
                            activity.orderVoicePromptEnabled
                        )
                    }
                    12 -> {
                        // Replaces the current table area settings with a default instance,
                        // updating the activity state before the background save.
                        val settings = TableDisplayAreaSettings()
                        activity.tableDisplayAreaSettings = settings
                        Trace.launchIsolated(activity.lifecycleScope) { activity.saveTableDisplayAreaSettings(settings) }
                    }
                    // Only opens the dialog; nothing is saved here.
                    13 -> activity.tableDisplayAreaDialogVisible = true
                    else -> throw NoWhenBranchMatchedException()
                }
                Unit
            }
            18 -> {
                (first as SettingActivity).handleDeviceGroupActionClick(second as SettingDeviceGroupUiState)
                Unit
            }
            19 -> {
                (first as SettingActivity).handleDeviceCardClick(second as SettingDeviceCardUiState)
                Unit
            }
            else -> {
                val selector = first as Selector?
                val responder = second as LanDiscoveryResponder
                // Wakeup makes any select call blocked on this selector return before the selector
                // is closed.
                selector?.wakeup()
                selector?.close()
                // Reference equality means the field is cleared only if the responder still holds
                // this selector, so a newer selector installed meanwhile is kept.
                if (responder.selector === selector) {
                    responder.selector = null
                }
                Unit
            }
        }
    }
}
