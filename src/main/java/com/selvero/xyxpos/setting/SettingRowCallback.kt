/*
 * Runs one of many small click handlers picked by classId, reading the two untyped constructor
 * fields as whatever types that branch expects. Most branches either pass action to a callback
 * held in onRowActionClick or write a value into a Compose MutableState. Branch 2 resumes a
 * waiting coroutine instead, and branch 4 is the only branch that returns a result, the token or
 * null. A classId paired with the wrong field types fails with a ClassCastException when the row
 * is clicked, not when the callback is built.
 */
package com.selvero.xyxpos.setting

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.data.desk.DeskAreaEntity
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopStallEntity
import com.selvero.xyxpos.core.diningqueue.DiningQueueDesk
import com.selvero.xyxpos.core.diningqueue.DiningQueueGroup
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.print.model.PrintDispatchPolicy
import com.selvero.xyxpos.core.storage.CoreLocalImageEntry
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedActionDispatcher
import com.selvero.xyxpos.core.ui.authorization.CoreStaffAuthorizationUserUiState
import com.selvero.xyxpos.core.ui.background.AppBackgroundPreset
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.ordersystem.device.resolveTrustedDeviceBindingIdentity
import com.selvero.xyxpos.setting.bean.SettingDeviceCardUiState
import com.selvero.xyxpos.setting.bean.SettingNavigationItemUiState
import com.selvero.xyxpos.setting.bean.SettingRowAction
import com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption
import com.selvero.xyxpos.setting.bean.printer.PrinterDeviceOption

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import retrofit2.SyncLocalConfigPrefs

/** Click callback shared by several setting rows; [classId] selects the row kind. */
class SettingRowCallback(
    val onRowActionClick: Any?,
    val classId: Int,
    val action: Any?
) : Function0<Any?> {

    /**
     * The casts to generic types are unchecked because of erasure: casting to
     * Function1<SettingRowAction, Unit> only checks that the value is a Function1, so a wrong
     * argument type fails later, inside the callback.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        // classId is fixed at construction; 0 to 16 have their own branches, and every other value
        // falls to else, which treats the pair as a Long callback and a DeskAreaEntity.
        when (classId) {
            0 -> (onRowActionClick as Function1<SettingRowAction, Unit>).invoke(action as SettingRowAction)
            // Stores the language's name string, not the AppLanguage object, in the state.
            1 -> (action as MutableState<String>).value = (onRowActionClick as AppLanguage).name
            2 -> {
                // The isActive guard leaves an already resumed or cancelled continuation alone, so
                // a second click cannot resume it twice.
                val continuation = onRowActionClick as CancellableContinuation<Any?>
                if (continuation.isActive) {
                    continuation.resume((action as CoreAuthorizedActionDispatcher).executingGrant)
                }
            }
            3 -> (onRowActionClick as Function1<CoreStaffAuthorizationUserUiState, Unit>).invoke(action as CoreStaffAuthorizationUserUiState)
            4 -> {
                val token = onRowActionClick as ShopDataScopeToken
                val appContext = action as Context
                // A null snapshot, a binding identity that does not resolve for this shop id and
                // SN, or no saved device type each yield null. For example, a trusted binding with
                // no stored device type still returns null.
                val snapshot = DeviceBindingStore.loadStrictFieldSnapshot(appContext)
                val shopId = token.shopId
                val deviceSn = DeviceIdentifierUtils.cachedDeviceSn()
                val deviceType = SyncLocalConfigPrefs(appContext).loadDeviceTypeOrNull()
                // The token is only handed back when this device has a trusted binding and a known type.
                return if (snapshot == null
                    || resolveTrustedDeviceBindingIdentity(snapshot, shopId, deviceSn) == null
                    || deviceType == null
                ) null else token
            }
            // The cast allows null, so a null value clears the stored selection.
            5 -> (action as MutableState<Long?>).value = onRowActionClick as Long?
            6 -> (action as MutableState<Any?>).value = (onRowActionClick as DiningQueueDesk).id
            7 -> (onRowActionClick as Function1<Any?, Unit>).invoke((action as DiningQueueGroup).id)
            8 -> (onRowActionClick as Function1<Any?, Unit>).invoke((action as SettingNavigationItemUiState).section)
            9 -> (onRowActionClick as Function1<SettingDeviceCardUiState, Unit>).invoke(action as SettingDeviceCardUiState)
            10 -> {
                val selected = action as MutableState<Set<Long>>
                val id = (onRowActionClick as ShopStallEntity).id
                // Toggles membership: with {3, 5}, id 5 gives {3} and id 7 gives {3, 5, 7}. A new
                // set is assigned each time, which is what makes the state register a change.
                selected.value = if (id in selected.value) selected.value - id else selected.value + id
            }
            // In this branch and the next, onRowActionClick holds the state and action holds the
            // value, the reverse of branches 5 and 13.
            11 -> (onRowActionClick as MutableState<PrinterConnectionMethodOption?>).value = action as PrinterConnectionMethodOption
            12 -> (onRowActionClick as MutableState<PrinterDeviceOption?>).value = action as PrinterDeviceOption
            13 -> (action as MutableState<PrintDispatchPolicy?>).value = onRowActionClick as PrintDispatchPolicy
            14 -> (onRowActionClick as Function1<CoreLocalImageEntry, Unit>).invoke(action as CoreLocalImageEntry)
            15 -> (onRowActionClick as Function1<AppBackgroundPreset, Unit>).invoke(action as AppBackgroundPreset)
            16 -> (onRowActionClick as Function1<RealDataSyncTask, Unit>).invoke(action as RealDataSyncTask)
            else -> (onRowActionClick as Function1<Long, Unit>).invoke((action as DeskAreaEntity).id)
        }
        // Every branch except 4 ends here and reports Unit.
        return Unit
    }
}
