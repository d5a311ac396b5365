/*
 * A zero-argument callable holding two untyped captured values and an integer kind. invoke casts
 * both values to the types that kind expects and runs one action: activation and device-binding
 * edits, shop-scope, master and host checks, forwarding UI selections to callbacks, Compose state
 * updates, or closing a LAN discovery selector. Any id without its own branch, such as 0, 6 or 17
 * to 19, falls to the selector cleanup in the else branch. The secondary constructor always builds
 * kind 5.
 */
package com.selvero.xyxpos.setting

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.coroutine.Trace
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.core.device.CoreDeviceUnbindStore
import com.selvero.xyxpos.core.kds.KdsTimeoutSettings
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.core.ui.card.AppCardBackgroundStore
import com.selvero.xyxpos.core.ui.font.AppFontScaleLevel
import com.selvero.xyxpos.core.ui.font.AppFontScaleStore
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.core.ui.background.AppBackgroundCategory
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.ordersystem.activation.ActivationActivity
import com.selvero.xyxpos.ordersystem.activation.ActivationEntryStage
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.ordersystem.device.DeviceBackendRoute
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.ordersystem.device.DeviceDeactivationScope
import com.selvero.xyxpos.ordersystem.device.DeviceDirectoryRepository
import com.selvero.xyxpos.ordersystem.device.DeviceFreshActivationScope
import com.selvero.xyxpos.ordersystem.device.DeviceShopBindingRefreshResult
import com.selvero.xyxpos.ordersystem.device.resolveDeviceBackendRoute
import com.selvero.xyxpos.ordersystem.ui.PermissionUiState
import com.selvero.xyxpos.setting.bean.SettingDeviceCardUiState
import com.selvero.xyxpos.setting.bean.SettingDeviceGroupUiState
import com.selvero.xyxpos.setting.bean.SettingNavigationItemUiState
import com.selvero.xyxpos.setting.bean.SettingOptionKey
import com.selvero.xyxpos.setting.bean.SettingOptionUiState
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterDocumentRuleEditorUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterPaperSpecOption
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.core.LanDiscoveryResponder
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.ensureActive
import okio.Okio
import java.nio.channels.Selector
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

/**
 * Spare copy of SettingActivityExternalSyntheticLambda13 as the first commit merged it (kinds
 * 1..28). The class in use keeps the kinds SettingActivity constructs (0, 17, 18, 19) and the default
 * branch; the other kinds come back with their callers.
 *
 * Shared callback that runs one of several captured actions, chosen by [id],
 * on the two captured values [first] and [second].
 */
class SettingActivityExternalSyntheticLambda13SpareBranches(val first: Any?, val id: Int, val second: Any?) : () -> Any? {

    // The repository is not kept; only the two tokens are needed for the master check.
    constructor(repository: DeviceDirectoryRepository, token: ShopDataScopeToken, fenceToken: SyncLeaderFenceToken) :
        this(token, 5, fenceToken)

    /**
     * Casts to generic function, list and state types are erased at runtime. A wrong element or
     * argument type surfaces only when the value is later used, not at the cast.
     */
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(): Any? {
        // Most kinds return Unit, but some return values: 8 returns a Boolean, 10 a route, 12 a
        // filtered list, 4 null when no key is set, and 2 null when there is no refresh result.
        return when (id) {
            1 -> {
                val activity = first as ActivationActivity
                val language = second as AppLanguage
                activity.pendingActivationLanguage = language
                // Kind 1 stores the language, moves the activation screen to the
                // waiting-for-network stage and clears the dismissed flag, all before it asks the
                // connectivity monitor to refresh.
                activity.entryStage = ActivationEntryStage.WAITING_FOR_NETWORK
                activity.networkDialogDismissed = false
                CoreConnectivityMonitor.requestRefresh(activity)
                Unit
            }
            2 -> {
                val deviceSn = first as String
                val result = second as DeviceShopBindingRefreshResult?
                if (DeviceIdentifierUtils.cachedDeviceSn() != deviceSn) {
                    // Kind 2 throws IllegalStateException when the cached device serial differs
                    // from the captured one. With a null refresh result, the shop-token check is
                    // skipped.
                    throw IllegalStateException("\u8bbe\u5907\u7ed1\u5b9a\u8eab\u4efd\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u8bd5")
                }
                result?.let { ShopDataScope.requireUnchanged(it.shopToken) }
            }
            3 -> {
                val context = first as Context
                val devices = second as JSONArray
                val sharedPreferences = context.applicationContext
                    .getSharedPreferences("remote_device_binding_info", 0)
                // commit() writes synchronously and returns false on failure, which check turns
                // into IllegalStateException. Mode 0 is Context.MODE_PRIVATE.
                check(sharedPreferences.edit().putString("local_devices", devices.toJSONString()).commit())
                Unit
            }
            4 -> {
                // The key is read from the Ref when this runs, not when the callable was built, so
                // a later assignment is seen. A null key changes nothing and returns null.
                val unbindKey = (first as Ref.ObjectRef<*>).element as Long?
                val context = second as Context
                if (unbindKey != null) {
                    // Locking on CoreDeviceUnbindStore keeps the no-current-shop check, the
                    // preference removal and the counter bump together. The counter moves by one
                    // per removal, for example from 3 to 4.
                    synchronized(CoreDeviceUnbindStore) {
                        check(ShopDataScope.currentShopIdOrNull() == null)
                        val sharedPreferences = context.applicationContext
                            .getSharedPreferences(CoreDeviceUnbindStore.PREFS, 0)
                        check(sharedPreferences.edit().remove(unbindKey.toString()).commit())
                        val changes = CoreDeviceUnbindStore.changes
                        changes.value = changes.value + 1L
                    }
                    Unit
                } else {
                    null
                }
            }
            5 -> {
                // Kind 5 takes the token first and the fence token second, the order the secondary
                // constructor passes them.
                DeviceDirectoryRepository.requireMaster(first as ShopDataScopeToken, second as SyncLeaderFenceToken)
                Unit
            }
            7 -> {
                val context = first as Context
                val deviceSn = second as String
                // Kind 7 drops the serial from both the binding store and the known-online store.
                DeviceBindingStore.removeLocalDevice(context, deviceSn)
                CoreDeviceOnlineStore.removeKnownDevice(context, deviceSn)
                Unit
            }
            8 -> {
                val token = first as ShopDataScopeToken
                val route = second as DeviceBackendRoute
                // Kind 8 is true only when the captured token is still the current one and the
                // route resolved now equals the captured route. Because && short-circuits, the
                // route is never resolved once the token differs.
                ShopDataScope.captureTokenOrNull() == token &&
                    resolveDeviceBackendRoute(
                        token,
                        OrderSyncTaskService.currentLocalRuntimeState(),
                        OrderSyncTaskService::currentConnectedMasterSn
                    ) == route
            }
            9 -> {
                val requestContext = first as DeviceControlRequestContext
                val token = second as ShopDataScopeToken
                requestContext.requireCurrent()
                val state = OrderSyncTaskService.currentLocalRuntimeState()
                // The state must exist, be host (a null isHost counts as false), be role-ready and
                // belong to the token's shop; otherwise check throws IllegalStateException.
                check(state != null && state.isHost == true && state.roleReady && state.shopId == token.shopId)
                Unit
            }
            10 -> {
                val token = first as ShopDataScopeToken
                val resolveRoute = second as () -> Any?
                ShopDataScope.requireUnchanged(token)
                resolveRoute() as DeviceBackendRoute
            }
            11 -> {
                (first as (List<*>) -> Any?).invoke(second as List<*>)
                Unit
            }
            12 -> {
                // The supplier runs on each invocation. Its items are cast to JSONObject and kept
                // only when their "requestId" string is in the captured set.
                val requests = (first as () -> Any?).invoke() as Iterable<*>
                val requestIds = second as Set<*>
                requests.filter { requestIds.contains((it as JSONObject).getString("requestId")) }
            }
            13 -> {
                val context = first as CoroutineContext
                val scope = second as DeviceDeactivationScope
                // This throws CancellationException if the context's job was cancelled, before the
                // deactivation scope is checked.
                context.ensureActive()
                scope.requireCurrent()
                Unit
            }
            14 -> {
                val skipCheck = first as Ref.BooleanRef
                val token = second as ShopDataScopeToken
                // The flag is read when this runs; when it is true, the scope check is skipped.
                if (!skipCheck.element) {
                    ShopDataScope.requireUnchanged(token)
                }
                Unit
            }
            15 -> {
                (first as (Any?) -> Any?).invoke((second as PermissionUiState).permission)
                Unit
            }
            16 -> {
                val fraction = first as MutableFloatState
                val dragging = second as MutableState<Boolean>
                // Snaps the fraction to the nearer end, with ties going to 1: 0.3 becomes 0.0,
                // while 0.5 and 0.8 become 1.0. Dragging is then cleared.
                fraction.floatValue = if (fraction.floatValue < 0.5f) 0.0f else 1.0f
                dragging.value = false
                Unit
            }
            // 17 stands in SettingActivityExternalSyntheticLambda13.
            // 18 stands in SettingActivityExternalSyntheticLambda13.
            // 19 stands in SettingActivityExternalSyntheticLambda13.
            20 -> {
                (first as (Any?) -> Any?).invoke((second as SettingNavigationItemUiState).section)
                Unit
            }
            21 -> {
                (first as (Any?) -> Any?).invoke(second as SettingDeviceGroupUiState)
                Unit
            }
            22 -> {
                (first as (Any?) -> Any?).invoke((second as SettingOptionUiState).optionKey)
                Unit
            }
            23 -> {
                val settings = first as KdsTimeoutSettings
                val onSave = second as (Any?) -> Any?
                if (settings.isValid()) {
                    onSave(settings)
                }
                Unit
            }
            24 -> {
                val responsibility = first as KdsWorkResponsibility
                val state = second as MutableState<Set<KdsWorkResponsibility>>
                // Toggles membership by assigning a new set, so the state sees a write. For
                // example, {A} with A becomes {}, and {A} with B becomes {A, B}.
                state.value = if (state.value.contains(responsibility)) {
                    state.value - responsibility
                } else {
                    state.value + responsibility
                }
                Unit
            }
            25 -> {
                val onConfirm = first as (Any?) -> Any?
                val rules = second as SnapshotStateList<PrinterDocumentRuleEditorUiState>
                // The callback gets copies with every rule collapsed, while the snapshot list
                // itself keeps its expanded flags.
                onConfirm(rules.map { it.copy(expanded = false) })
                Unit
            }
            26 -> {
                (first as (Any?) -> Any?).invoke(second as PrinterPaperSpecOption)
                Unit
            }
            27 -> {
                (second as MutableState<String>).value = (first as AppBackgroundCategory).name
                Unit
            }
            28 -> {
                val context = first as Context
                val pickerVisible = second as MutableState<Boolean>
                // Kind 28 opens the picker only when public files are readable; otherwise it shows
                // the background-permission warning and leaves the picker state unchanged.
                if (Okio.canReadPublicFiles(context)) {
                    pickerVisible.value = true
                } else {
                    CoreProminentNoticeManager.showWarning(context.getString(R.string.setting_background_permission))
                }
                Unit
            }
            else -> {
                val selector = first as Selector?
                val responder = second as LanDiscoveryResponder
                // wakeup lets a thread blocked in select on this selector return before the
                // selector is closed. A null selector skips both calls.
                selector?.wakeup()
                selector?.close()
                // The field is cleared only when it still holds this same selector, so one set on
                // the responder afterwards is left in place.
                if (responder.selector === selector) {
                    responder.selector = null
                }
                Unit
            }
        }
    }
}
