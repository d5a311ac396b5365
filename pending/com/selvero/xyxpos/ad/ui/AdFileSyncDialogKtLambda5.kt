/*
 * Packs many unrelated callbacks into one class, holding two object slots and an int and
 * dispatching on classId. Most branches re-invoke one composable (dialogs, notice card, welcome,
 * device field, printer row), passing p1 as the composer and extra or 1 through
 * updateChangedFlags. Branch 1 is not composable: it takes a part value and an exception and logs
 * a JSON record built from a shop token and a plan chosen from a list by the extra index. Branches
 * 4 and 7 pass extra as its own argument and use fixed flags of 1. p2 is read only by branch 1.
 */
package com.selvero.xyxpos.ad.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.ad.bean.AdFileSyncUiState
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.OfflineMutationRequestQueue
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.storage.CoreStorageSpaceDialog
import com.selvero.xyxpos.core.storage.CoreStorageSpaceWarning
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeUiState
import com.selvero.xyxpos.ordersystem.activation.ActivationImportPanel
import com.selvero.xyxpos.ordersystem.activation.ActivationImportState
import com.selvero.xyxpos.pos.diningqueue.QueueWelcome
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState
import com.selvero.xyxpos.setting.component.DeviceField
import com.selvero.xyxpos.setting.dialog.KdsTimeoutSliderRow
import com.selvero.xyxpos.setting.dialog.PrinterConnectionMethodRow
import com.selvero.xyxpos.sync.order.OrderSyncTargetSendGate
import io.reactivex.plugins.RxJavaPlugins

/**
 * Shared two-argument lambda; [classId] selects the body. [extra] holds the changed flags,
 * a list index or a slider value, depending on the body.
 */
class AdFileSyncDialogKtLambda5 : Function2<Any?, Any?, Any?> {
    /**
     * first and second must hold the types the chosen branch casts them to, or the cast throws
     * ClassCastException when invoked.
     */
    @JvmField
    val classId: Int

    @JvmField
    val first: Any?

    @JvmField
    val second: Any?

    @JvmField
    val extra: Int

    /**
     * The arguments come in a different order from the fields: extra first, then classId, then the
     * two objects.
     */
    constructor(extra: Int, classId: Int, first: Any?, second: Any?) {
        this.classId = classId
        this.first = first
        this.second = second
        this.extra = extra
    }

    // The first int argument is not used.
    constructor(state: ActivationImportState, modifier: Modifier, ignored: Int, extra: Int) {
        // Sets classId 4, so extra later becomes the last argument of ActivationImportPanel, after
        // the fixed flags.
        this.classId = 4
        this.first = state
        this.second = modifier
        this.extra = extra
    }

    /**
     * Sets classId 7, so extra later becomes the second argument of KdsTimeoutSliderRow.
     */
    constructor(label: String, extra: Int, function: Function1<*, *>, ignored: Int) {
        this.classId = 7
        this.first = label
        this.extra = extra
        this.second = function
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val unit = Unit
        val extra = this.extra
        val second = this.second
        val first = this.first
        when (classId) {
            0 -> {
                // Or-ing with 1 sets the lowest bit of the stored flags: extra = 6 gives 7, extra
                // = 7 stays 7. p2 is not read.
                Toaster.AdFileSyncDialog(first as AdFileSyncUiState, second as Function0<*>, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(extra or 1))
                return unit
            }
            1 -> {
                val token = first as ShopDataScopeToken
                val pairs = second as ArrayList<*>
                val failure = p2 as Exception
                val execution: OrderSyncTargetSendGate = OfflineMutationRequestQueue.execution
                // extra indexes into the list: extra = 2 takes the third Pair, whose second item
                // must be a JSONObject. An index past the end throws IndexOutOfBoundsException.
                val plan = (pairs[extra] as Pair<*, *>).second as JSONObject
                val json = JSONObject()
                // Each key gets one value: the token's shop id, then p1 as given, then the chosen
                // plan.
                json.put("shopId", token.shopId)
                json.put("part", p1)
                json.put("plan", plan)
                // The built JSON and the exception from p2 go to logFailure under the
                // "offline_scope" label.
                ConfirmedLocalMutation.logFailure("offline_scope", json, failure)
                return unit
            }
            2 -> {
                CoreStorageSpaceDialog(first as CoreStorageSpaceWarning, second as Function0<*>, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(extra or 1))
                return unit
            }
            3 -> {
                RxJavaPlugins.CoreProminentNoticeCard(first as CoreProminentNoticeUiState, second as Modifier, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(extra or 1))
                return unit
            }
            4 -> {
                // Unlike the restart branches, the flags here are fixed at 1 and extra goes as a
                // separate final argument.
                ActivationImportPanel(first as ActivationImportState, second as Modifier, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(1), extra)
                return unit
            }
            5 -> {
                QueueWelcome(first as String, second as Modifier, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(extra or 1))
                return unit
            }
            6 -> {
                DeviceField(first as String, second as String, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(extra or 1))
                return unit
            }
            7 -> {
                // extra is passed as the row's value argument, not as flags, and the flags are
                // fixed at 1.
                KdsTimeoutSliderRow(first as String, extra, second as Function1<*, *>, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(1))
                return unit
            }
            else -> {
                // Handles classId 8 and any other id not matched above, so an unknown id still
                // casts to the printer row's types.
                PrinterConnectionMethodRow(first as PrinterConfigDialogUiState, second as Function1<*, *>, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(extra or 1))
                return unit
            }
        }
    }
}
