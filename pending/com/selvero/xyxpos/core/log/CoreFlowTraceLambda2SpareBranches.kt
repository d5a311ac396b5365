/*
 * Runs one of many unrelated small callbacks, chosen by classId, with first and second holding
 * that callback's two captured values. Each branch casts them to the types it expects, so an id
 * paired with the wrong payload fails with ClassCastException at the first cast. invoke returns
 * Unit for branches run only for their effects, and a list, Boolean, Pair, Triple or String for
 * the rest. Several branches serialize on shared locks (EmployeeInfoManager.publicationLock,
 * StaffLoginSessionRegistry.registryLock, the CoreDevicePurposeLifecycle object) or overwrite
 * process-wide fields. Branch 28 wires global device, update and network settings from a
 * PosApplication.
 */
package com.selvero.xyxpos.core.log

import com.selvero.xyxpos.ordersystem.device.validateMasterSwitch
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.Network
import android.security.KeyPairGeneratorSpec
import androidx.compose.foundation.text.`TextLinkScope$$ExternalSyntheticLambda0`
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.selvero.xyxpos.ordersystem.ViewCompositionStrategyDisposeOnDetachedFromWindowOrReleasedFromPoolLambda0
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.room.`TransactionExecutor$$ExternalSyntheticLambda0`
import com.alibaba.fastjson.parser.ParserConfig
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.generated.dao.MemRechargeSettingDao
import com.selvero.xyxpos.core.data.generated.dao.MemRechargeSettingDao_Impl
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.EmployeeInfoManager
import com.selvero.xyxpos.core.data.staff.EmployeeSnapshotWriter
import com.selvero.xyxpos.core.data.staff.EmployeeUserEntity
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.data.staff.StaffLoginRegistryMemorySnapshot
import com.selvero.xyxpos.core.data.staff.StaffLoginSessionRegistry
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.data.sync.SyncLedgerDao
import com.selvero.xyxpos.core.data.sync.SyncLedgerDao_Impl
import com.selvero.xyxpos.core.data.sync.SyncOutboxEntity
import com.selvero.xyxpos.core.data.sync.SyncOutboxPayloadIdentityPolicy
import com.selvero.xyxpos.core.device.CoreDeviceDirectory
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.core.device.CoreDevicePurposeLifecycle
import com.selvero.xyxpos.core.device.CoreDevicePurposeSnapshot
import com.selvero.xyxpos.core.device.CoreMasterConnection
import com.selvero.xyxpos.core.download.`CoreDownloadManager$open$1`
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreNetworkConfig
import com.selvero.xyxpos.core.network.CoreNetworkHeaderInterceptor
import com.selvero.xyxpos.core.network.CoreTransportSecurityPolicy
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.core.pickup.PickupCall
import com.selvero.xyxpos.core.pickup.PickupLocalScreen
import com.selvero.xyxpos.core.pickup.PickupLocalSettings
import com.selvero.xyxpos.core.pickup.PickupPolicy
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.pickup.PickupSnapshot
import com.selvero.xyxpos.core.preference.CoreSecretStorage
import com.selvero.xyxpos.core.preference.SecretStorageFailureLogger
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.ui.device.CoreDevicePurposeOption
import com.selvero.xyxpos.core.ui.dialog.CoreDialogAction
import com.selvero.xyxpos.core.ui.image.CorePublicFileCache
import com.selvero.xyxpos.core.ui.topbar.PosTopBarAction
import com.selvero.xyxpos.core.ui.topbar.PosTopBarStatusUiState
import com.selvero.xyxpos.core.update.CoreAppUpdateManager
import com.selvero.xyxpos.ordersystem.PosApplication
import com.selvero.xyxpos.ordersystem.`PosApplication$$ExternalSyntheticLambda0`
import com.selvero.xyxpos.ordersystem.`PosApplication$$ExternalSyntheticLambda18`
import com.selvero.xyxpos.ordersystem.device.DeviceDirectoryRepository
import com.selvero.xyxpos.ordersystem.device.`DeviceDirectoryRepository$initialize$3`
import com.selvero.xyxpos.ordersystem.device.DeviceMasterSwitchCoordinator
import com.selvero.xyxpos.ordersystem.device.`DeviceMasterSwitchCoordinator$initialize$5`
import com.selvero.xyxpos.ordersystem.device.DeviceRemoteInfo
import com.selvero.xyxpos.ordersystem.device.DeviceRemoteInfoKt
import com.selvero.xyxpos.ordersystem.device.MasterSwitchReleaseQueue
import com.selvero.xyxpos.setting.`SettingActivity$$ExternalSyntheticLambda0`
import com.selvero.xyxpos.setting.`SettingScreenKt$$ExternalSyntheticLambda9`
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.pickup.`PickupSync$initialize$9`
import io.reactivex.plugins.RxJavaPlugins
import java.io.File
import java.io.Serializable
import java.math.BigInteger
import java.net.Inet4Address
import java.security.KeyPairGenerator
import java.util.Calendar
import javax.security.auth.x500.X500Principal
import com.selvero.xyxpos.core.network.TuplesKt
import kotlin.jvm.internal.Ref
import kotlin.math.MathKt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import okhttp3.ConnectionPool

/**
 * Shared body of several small callbacks; [classId] selects which one runs on [invoke].
 */
class CoreFlowTraceLambda2SpareBranches(
    val first: Any?,
    val classId: Int,
    val second: Any?,
) : () -> Any? {

    /**
     * Takes its arguments in the order second, first, classId and passes them to the primary
     * constructor in its own order; first is typed String? here, which fits branches that read
     * first as text (0, 9, 12).
     */
    constructor(second: Any?, first: String?, classId: Int) : this(first, classId, second)

    @Suppress("UNCHECKED_CAST", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
    override fun invoke(): Any? {
        // Any id without its own branch, including 6, 8 and 19, reaches else and is handled as a
        // PosApplication and DeviceRemoteInfo pair.
        return when (classId) {
            0 -> {
                // first is the message and second an optional throwable, both logged at error
                // level under the FlowTrace tag.
                CoreLogger.e("FlowTrace", first as String, second as Throwable?)
                Unit
            }
            1 -> {
                // The DAO must be the MemRechargeSettingDao_Impl class for the cast below; the
                // branch returns whatever getAll yields for the token's shop.
                val dao = first as MemRechargeSettingDao
                val shopId = (second as ShopDataScopeToken).shopId
                (dao as MemRechargeSettingDao_Impl).getAll(shopId)
            }
            2 -> {
                (first as (CoreRoomDatabase) -> Any?).invoke(second as CoreRoomDatabase)
                Unit
            }
            3 -> {
                // A null shop id leaves preferences and runtime state untouched.
                val shopId = first as Long?
                val context = second as Context
                if (shopId != null) {
                    val preferences = PickupLocalSettings.preferences(context)
                    val editor = preferences.edit()
                    // Matches both voice keys (flag false and true), the exact key kds:<id>, and
                    // any key starting with screen:<id>:. For shopId 42 it removes "kds:42" and
                    // "screen:42:a" but keeps "kds:420" and "screen:420:a", because the colon
                    // after the id stops a prefix match on longer ids.
                    val keys = preferences.all.keys.filter { key ->
                        key == PickupLocalSettings.voiceKey(shopId, false) ||
                            key == PickupLocalSettings.voiceKey(shopId, true) ||
                            key == "kds:$shopId" ||
                            key.startsWith("screen:$shopId:")
                    }
                    for (key in keys) {
                        editor.remove(key)
                    }
                    // commit writes synchronously, and check throws IllegalStateException when it
                    // returns false, so the in-memory resets below run only after the stored keys
                    // are really gone.
                    check(editor.commit())
                    // Resets the cached voice config, clears the current screen and publishes an
                    // empty snapshot, so observers see the same cleared state that was just
                    // written to storage.
                    PickupLocalSettings.voice = PickupScreenConfig()
                    PickupRuntime.screen.value = null
                    PickupRuntime.publish(PickupSnapshot())
                }
                Unit
            }
            4 -> {
                (first as (ArrayList<*>) -> Any?).invoke(second as ArrayList<*>)
                Unit
            }
            5 -> {
                val snapshot = first as EmployeeInfoManager.Snapshot
                val token = second as ShopDataScopeToken
                // The sequence checks and the snapshot write happen under one lock, so two
                // publishers cannot both pass the checks against the same old snapshot.
                synchronized(EmployeeInfoManager.publicationLock) {
                    // Drops snapshots taken at or before the last clear: with clearedSequence 5, a
                    // snapshot with sequence 5 is ignored and one with sequence 6 goes on.
                    if (snapshot.sequence > EmployeeInfoManager.clearedSequence) {
                        val currentSnapshot = EmployeeInfoManager.snapshot
                        // Accepts the snapshot when none is stored, when the stored one belongs to
                        // another token, or when the stored sequence is not newer. With a stored
                        // sequence of 7 for the same token, an incoming 6 is rejected, while an
                        // incoming 7 replaces it.
                        if (currentSnapshot == null || currentSnapshot.token != token ||
                            currentSnapshot.sequence <= snapshot.sequence
                        ) {
                            // Only a ready snapshot replaces the login staff accounts, but a
                            // snapshot that is not ready is still stored as the current one.
                            if (snapshot.ready) {
                                PosStaffSession.replaceLoginStaffAccountsFromAuthoritativeEmployees(
                                    token,
                                    snapshot.employees,
                                )
                            }
                            EmployeeInfoManager.snapshot = snapshot
                        }
                    }
                }
                Unit
            }
            // 6 stands in CoreFlowTraceLambda2.
            7 -> {
                val token = first as ShopDataScopeToken
                val block = second as (StaffLoginRegistryMemorySnapshot) -> Any?
                synchronized(StaffLoginSessionRegistry.registryLock) {
                    val initializedShopId = StaffLoginSessionRegistry.initializedShopId
                    // If the registry is uninitialized or holds another shop, block sees empty
                    // maps rather than that shop's sessions.
                    val snapshot = if (initializedShopId == null || initializedShopId != token.shopId) {
                        StaffLoginRegistryMemorySnapshot(emptyMap(), emptyMap())
                    } else {
                        StaffLoginRegistryMemorySnapshot(
                            StaffLoginSessionRegistry.sessionsBySn,
                            StaffLoginSessionRegistry.removedSessionIds,
                        )
                    }
                    // block runs while the registry lock is held, so the maps it reads cannot
                    // change under it. The generation in the returned Triple is read under the
                    // same lock, so it matches the snapshot that was handed to block.
                    val result = block(snapshot)
                    Triple(snapshot, result, StaffLoginSessionRegistry.initializationGeneration)
                }
            }
            // 8 stands in CoreFlowTraceLambda2.
            9 -> SyncOutboxPayloadIdentityPolicy.isSameBusinessFact(
                (second as SyncOutboxEntity).payloadJson,
                first as String,
            )
            // Returns true only when the stored outbox row exists and is not COMPLETED.
            10 -> {
                val database = first as CoreRoomDatabase
                val expected = second as SyncOutboxEntity
                val dao = database.syncLedgerDao() as SyncLedgerDao_Impl
                val current = dao.getOutbox(expected.eventId)
                var recovered = false
                if (current != null) {
                    val state = current.state
                    // Throws IllegalStateException with both entities in the message if any
                    // identity field or the payload differs, so a recovery never applies to a
                    // different business message that reuses the event id.
                    check(
                        current.shopId == expected.shopId &&
                            current.sourceSn == expected.sourceSn &&
                            current.eventType == expected.eventType &&
                            current.aggregateId == expected.aggregateId &&
                            current.payloadJson == expected.payloadJson
                    ) { "原业务消息恢复身份已变化 expected=$expected current=$current" }
                    // A COMPLETED row is left as it is, and the branch returns false.
                    if (state != "COMPLETED") {
                        val validated = RxJavaPlugins.validate(current)
                        // Delivery state is rewritten, with the acknowledged sns, an empty list
                        // and the current time, only for NEEDS_REVIEW rows or rows with terminal
                        // rejections. Other unfinished states are left unchanged but still count
                        // as recovered.
                        if (state == "NEEDS_REVIEW" || validated.terminalRejections.isNotEmpty()) {
                            CoreLogger.w(
                                "SyncEventLedger",
                                "原业务消息重新校验后恢复投递 event=$current",
                            )
                            SyncEventLedger.updateDeliveryState(
                                dao,
                                current,
                                validated.acknowledgedSns,
                                emptyList(),
                                System.currentTimeMillis(),
                            )
                        }
                        recovered = true
                    }
                }
                recovered
            }
            11 -> {
                val token = first as ShopDataScopeToken
                val type = second as BackendDeviceType
                // Locks the lifecycle object so the read, the sequence increment and the snapshot
                // write happen as one step.
                synchronized(CoreDevicePurposeLifecycle) {
                    val current = CoreDevicePurposeLifecycle.current()
                    // Keeps the current snapshot whenever its type matches, whatever its token.
                    // Otherwise it builds a new one with the incremented sequence: if sequence was
                    // 3, the new snapshot gets 4 and the field stays at 4. The result pairs the
                    // previous snapshot, which may be null, with the one in effect.
                    val effective = current?.takeIf { it.type == type }
                        ?: CoreDevicePurposeSnapshot(token, type, ++CoreDevicePurposeLifecycle.sequence)
                    CoreDevicePurposeLifecycle.snapshot = effective
                    current to effective
                }
            }
            12 -> {
                val action = first as String?
                val trace = second as CoreFlowTrace
                // A null action still produces the event name "null.begin" through string
                // interpolation.
                trace.event("$action.begin", "")
                Unit
            }
            13 -> {
                val scope = first as CoroutineScope
                val block = second as () -> Any?
                scope.coroutineContext.ensureActive()
                block()
                Unit
            }
            // Picks the first IPv4 address on the network that is neither the wildcard nor
            // loopback. Missing link properties or no match give an empty string, and a blank
            // result switches to the fallback reader.
            14 -> {
                (first as ConnectivityManager)
                    .getLinkProperties(second as Network)
                    ?.linkAddresses
                    ?.asSequence()
                    ?.map { it.address }
                    ?.filterIsInstance<Inet4Address>()
                    ?.firstOrNull { !it.isAnyLocalAddress && !it.isLoopbackAddress }
                    ?.hostAddress
                    .orEmpty()
                    .ifBlank { CoreConnectivityMonitor.readFallbackIpv4Address() }
            }
            15 -> {
                val isSecretEnvironmentRelevant = first as () -> Boolean
                val networkConfig = second as CoreNetworkConfig
                // Short-circuit evaluation means base URLs are compared only when the predicate
                // returns false; either condition alone yields true.
                isSecretEnvironmentRelevant.invoke() ||
                    CoreNetwork.defaultConfig.defaultBaseUrl != networkConfig.defaultBaseUrl
            }
            // Passes the current wall-clock time so the policy judges the call at this moment.
            16 -> PickupPolicy.canPlay(
                first as PickupCall,
                (second as ShopDataScopeToken).shopId,
                System.currentTimeMillis(),
            )
            17 -> {
                val current = first as PickupLocalScreen
                val replacement = second as PickupLocalScreen
                // Replaces the screen only if the local screen still equals the one captured, so a
                // callback that runs late cannot overwrite a newer screen.
                if (PickupRuntime.localScreen.value == current) {
                    PickupRuntime.screen.value = replacement
                }
                Unit
            }
            18 -> {
                val context = first as Context
                val applyFallback = (second as `CoreDownloadManager$open$1`).let { Unit }.let { second as () -> Any? }
                // Mode 0 is MODE_PRIVATE. second is invoked once before and once after the access
                // token is removed.
                val secureStorage = context.applicationContext.getSharedPreferences("xyxpos_secure_secrets", 0)
                applyFallback()
                val committed = secureStorage.edit().remove("core_access_token").commit()
                // Unlike branch 3, a failed commit is only logged, and the branch returns false
                // instead of throwing.
                if (!committed) {
                    SecretStorageFailureLogger.error(
                        "秘密删除失败 key=core_access_token commit=false",
                        null,
                    )
                }
                applyFallback()
                committed
            }
            // 19 stands in CoreFlowTraceLambda2.
            20 -> {
                val device = first as PrinterDeviceConfig
                val error = second as Throwable
                // Logs the failure with the device config in the message and keeps the throwable
                // attached.
                CoreLogger.e("CorePrintCoordinator", "打印机开钱箱失败 device=$device", error)
                Unit
            }
            21 -> {
                // A failed result is reported as vendor=false.
                val result = first as Serializable?
                val vendor: Serializable? = if (result is Result.Failure) false else result
                // second is a shared reference cell whose element is the printer or null, and a
                // null printer is logged with an empty name.
                val printer = (second as Ref.ObjectRef<*>).element as PrinterDeviceConfig?
                CoreLogger.i(
                    "CorePrintCoordinator",
                    "open cash drawer completed vendor=$vendor " +
                        "printer=${printer?.name.orEmpty()}",
                )
                Unit
            }
            22 -> {
                val socket = first as BluetoothSocket
                val command = second as ByteArray
                // connect blocks until connected or throws; use closes the output stream even if
                // write or flush throws, and any exception passes to the caller.
                socket.connect()
                socket.outputStream.use {
                    it.write(command)
                    it.flush()
                }
                Unit
            }
            23 -> {
                val focusRequester = first as FocusRequester
                val keyboard = second as SoftwareKeyboardController?
                focusRequester.requestFocus()
                keyboard?.show()
                Unit
            }
            24 -> {
                val onSelect = first as (CoreDevicePurposeOption) -> Any?
                onSelect(second as CoreDevicePurposeOption)
                Unit
            }
            25 -> {
                val onDialogAction = first as (CoreDialogAction) -> Any?
                onDialogAction(second as CoreDialogAction)
                Unit
            }
            26 -> {
                val onAction = first as (PosTopBarAction) -> Any?
                val status = second as PosTopBarStatusUiState
                // Wraps the status in a StatusClick action before handing it to the callback.
                onAction(PosTopBarAction.StatusClick(status))
                Unit
            }
            27 -> {
                val value = first as TextFieldValue
                val onValueChange = second as (TextFieldValue) -> Any?
                val text = value.annotatedString.text
                val trimmed = text.trim()
                // Calls back only when trimming changed the text, so unchanged input is not
                // emitted again. For " ab " the new value is "ab" with the cursor collapsed at 2.
                if (trimmed != text) {
                    val length = trimmed.length
                    onValueChange(TextFieldValue(trimmed, TextRange(length, length)))
                }
                Unit
            }
            28 -> {
                val application = first as PosApplication
                val openCallback = second as `CoreDownloadManager$open$1`

                val applicationContext = application.applicationContext
                // The coordinator's context has to be set first, because the later context
                // assignments read it back.
                DeviceMasterSwitchCoordinator.context = applicationContext
                // One reservations instance is shared by the coordinator and the release queue
                // built from it.
                val reservations = ConnectionPool(applicationContext)
                DeviceMasterSwitchCoordinator.reservations = reservations
                DeviceMasterSwitchCoordinator.releases = MasterSwitchReleaseQueue(reservations)
                // The bound reference captures the releases instance assigned on the line before,
                // so a later reassignment of releases does not change this listener.
                OrderSyncTaskService.deviceControlRecoveryListener = DeviceMasterSwitchCoordinator.releases::resume
                MasterBusinessHandoff.isReserved = `SettingActivity$$ExternalSyntheticLambda0`(16)
                TuplesKt.requireAllowed = `PosApplication$$ExternalSyntheticLambda18`(5)

                DeviceRemoteInfoKt.publicResourceContext = DeviceMasterSwitchCoordinator.context.applicationContext
                DeviceRemoteInfoKt.fileCache = CorePublicFileCache(
                    File(DeviceRemoteInfoKt.publicResourceContext.cacheDir, "master_public_resources"),
                )
                RxJavaPlugins.isBoundSlave = `SettingActivity$$ExternalSyntheticLambda0`(17)
                RxJavaPlugins.open = `PosApplication$$ExternalSyntheticLambda18`(13)

                DeviceRemoteInfoKt.context = DeviceMasterSwitchCoordinator.context.applicationContext
                CoreAppUpdateManager.sourceProvider = `PosApplication$$ExternalSyntheticLambda18`(4)
                CoreAppUpdateManager.sourceIdentityProvider = `SettingActivity$$ExternalSyntheticLambda0`(8)

                DeviceDirectoryRepository.context = DeviceMasterSwitchCoordinator.context.applicationContext
                CoreDeviceDirectory.discoveryAddresses = `SettingScreenKt$$ExternalSyntheticLambda9`(15)
                CoreDeviceDirectory.onForeignDevice = `SettingScreenKt$$ExternalSyntheticLambda9`(16)
                CoreDeviceDirectory.loader = `DeviceDirectoryRepository$initialize$3`(2, null)
                CoreDeviceDirectory.heartbeatRevision = `SettingActivity$$ExternalSyntheticLambda0`(11)
                CoreDeviceDirectory.onMasterHeartbeat = `SettingScreenKt$$ExternalSyntheticLambda9`(17)
                val refreshJob = DeviceDirectoryRepository.refreshJob
                // Launches a refresh job only if none exists or the previous one is no longer
                // active, so repeated runs do not start a second loop.
                if (refreshJob == null || !refreshJob.isActive) {
                    DeviceDirectoryRepository.refreshJob = DeviceDirectoryRepository.scope.launch(
                        block = `PickupSync$initialize$9`(2, null, 7) as suspend CoroutineScope.() -> Unit,
                    )
                }

                CoreMasterConnection.openDeviceList = `PosApplication$$ExternalSyntheticLambda18`(12)
                validateMasterSwitch = DeviceMasterSwitchCoordinator::validate
                OrderSyncTaskService.deviceControlRequestHandler = `DeviceMasterSwitchCoordinator$initialize$5`(5, null)

                val networkConfig = CoreNetworkConfig(
                    defaultBaseUrl = PosNetworkConfig.defaultBaseUrl(),
                    commonHeaders = mapOf("App-Env" to "PROD", "App-Country" to "OUV"),
                    dynamicHeadersProvider = `TextLinkScope$$ExternalSyntheticLambda0`(application.applicationContext, openCallback),
                    accessTokenProvider = `PosApplication$$ExternalSyntheticLambda0`(application, 6),
                    tokenRefreshProvider = `PosApplication$$ExternalSyntheticLambda0`(application, 8),
                    interceptors = listOf(CoreNetworkHeaderInterceptor()),
                )
                val appContext = application.applicationContext
                // Records whether the app was built debuggable by testing the FLAG_DEBUGGABLE bit.
                CoreNetwork.isDebuggableApp =
                    (appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
                // Switches fastjson's global parser config into safe mode.
                ParserConfig.global.isSafeMode = true
                val secureBaseUrl = CoreTransportSecurityPolicy.requireSecureHttpUrl(networkConfig.defaultBaseUrl, true)
                CoreNetwork.defaultConfig = networkConfig.copy(
                    defaultBaseUrl = if (!secureBaseUrl.endsWith("/")) "$secureBaseUrl/" else secureBaseUrl,
                )
                // The Retrofit cache is emptied after the new default config is stored, so entries
                // made before this point are not reused.
                CoreNetwork.retrofitCache.clear()
                CoreLogger.network(
                    "CoreNetwork",
                    "network initialized baseUrl=${CoreNetwork.defaultConfig.defaultBaseUrl}" +
                        " package=${appContext.packageName}",
                )
                Unit
            }
            else -> {
                val application = first as PosApplication
                val device = second as DeviceRemoteInfo
                // Marks the device online by its sn, id and name in the application's online
                // store.
                CoreDeviceOnlineStore.markOnline(
                    application,
                    device.sn,
                    device.id,
                    device.name,
                )
                Unit
            }
        }
    }
}
