package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.order.project
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.selvero.xyxpos.core.coroutine.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.InitialDataImportStore
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.device.CoreDeviceDirectory
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.core.device.CoreMasterConnection
import com.selvero.xyxpos.core.device.CoreMasterConnectionState
import com.selvero.xyxpos.core.device.mergeDeviceIdentity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.BaseApiService
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CorePublicResource
import com.selvero.xyxpos.core.network.CoreRequestBodyFactory
import com.selvero.xyxpos.core.network.CoreSubnetScan
import com.selvero.xyxpos.core.network.awaitNetworkText
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.device.CoreConnectionProgressContent
import com.selvero.xyxpos.core.ui.device.CoreConnectionProgressPanel
import com.selvero.xyxpos.core.ui.device.CoreMandatoryUpdatePanel
import com.selvero.xyxpos.core.ui.image.CorePublicFileCache
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.activation.ActivationImportState
import com.selvero.xyxpos.ordersystem.activation.ActivationScreen
import com.selvero.xyxpos.ordersystem.activation.ActivationUiState
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.model.SyncLocalRuntimeState
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.pickup.PickupSync
import com.google.common.base.Preconditions
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MultipartBody
import org.json.JSONArray
import java.io.File
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import com.selvero.xyxpos.core.network.requireSuccess
import kotlin.time.Duration

lateinit var context: Context
lateinit var appContext: Context
lateinit var fileCache: CorePublicFileCache

@Volatile
internal var installed: DeviceAppUpdateRelay.InstalledPackage? = null

internal val rosterLock = Any()

@Composable
fun MasterConnectionPanel(
    state: CoreMasterConnectionState,
    requiresMasterSelection: Boolean,
    isThisDeviceHost: Boolean,
    onSetNew: () -> Unit,
    onConfirmLocalMaster: () -> Unit
) {
    // The mandatory update panel takes precedence. Its reset action is offered only during master
    // selection.
    if (state.requiresAppUpdate) {
        CoreMandatoryUpdatePanel(
            state,
            if (requiresMasterSelection) onSetNew else null
        )
        return
    }
    // Self-selection is offered only when versions match and this device may become master.
    if (requiresMasterSelection && !state.versionBlocked && isThisDeviceHost) {
        MasterSelectionPanel(onConfirmLocalMaster = onConfirmLocalMaster)
        return
    }
    val title = stringResource(
        when {
            state.versionBlocked -> R.string.core_master_version_mismatch
            requiresMasterSelection && isThisDeviceHost -> R.string.core_master_select_title
            else -> R.string.core_master_connecting
        }
    )
    val hint = stringResource(
        if (state.versionBlocked) R.string.core_master_version_update_hint
        else R.string.core_master_network_hint
    )
    val source = if (state.versionBlocked) {
        stringResource(
            R.string.core_master_versions_format,
            state.localVersion.ifBlank { "--" },
            state.masterVersion.orEmpty().ifBlank { "--" }
        )
    } else {
        stringResource(R.string.core_master_source_hint)
    }
    CoreConnectionProgressPanel(
        title = title,
        hint = hint,
        source = source,
        showProgress = !state.versionBlocked,
        progressContent = if (requiresMasterSelection) {
            { CoreConnectionProgressContent(onSetNew, state) }
        } else {
            null
        },
    )
}

@Composable
fun MasterConnectionScreen(
    showProvisioningView: Boolean,
    onSetNew: () -> Unit,
) {
    val context = LocalContext.current
    val connectivity by CoreConnectivityMonitor.state.collectAsStateWithLifecycle()
    // Stays "--" when no local IP is found.
    val localIpAddress by produceState("--", context) {
        CoreSubnetScan.localIp(context)?.let { ip ->
            value = ip
        }
    }
    val connection by CoreMasterConnection.state.collectAsStateWithLifecycle()
    val localMasterReady by OrderSyncBridge.localHostState.collectAsStateWithLifecycle()
    val masterDirectoryRevision by CoreDeviceDirectory.revision.collectAsStateWithLifecycle()
    val bindingGeneration by ShopDataScope.bindingGenerationState.collectAsStateWithLifecycle()
    // A new binding generation resets the state, so a previous shop's selection is not shown.
    val uiState = remember(context, showProvisioningView, bindingGeneration) {
        mutableStateOf(MasterConnectionUiState())
    }
    Preconditions.CoreLaunchedEffect(
        arrayOf<Any?>(
            context,
            showProvisioningView,
            connection,
            localMasterReady,
            masterDirectoryRevision,
            bindingGeneration
        )
    ) {
        uiState.value = loadMasterConnectionUiState(context, showProvisioningView, connection)
    }
    // Only a device that has positively reported it is not the local host may pick itself as master.
    val localMasterConfirmationRequired = localMasterReady == false &&
        !connection.versionBlocked &&
        uiState.value.requiresMasterSelection
    val connectingTitle = stringResource(
        when {
            connection.versionBlocked -> R.string.core_master_version_mismatch
            showProvisioningView && localMasterConfirmationRequired -> R.string.core_master_select_title
            else -> R.string.core_master_connecting
        }
    )
    // An unknown connectivity state is shown as disconnected.
    ActivationScreen(
        ActivationUiState(
            importState = ActivationImportState(
                connectingTitle,
                null
            )
        ),
        DeviceIdentifierUtils.cachedDeviceSn().ifBlank { "--" },
        localIpAddress,
        connectivity.connected == true,
        {},
        {},
        onResetInitialization = { DeviceConnectionRetry(context) },
    ) {
        // The provisioning flag fills requiresMasterSelection, and the local-master confirmation
        // fills isThisDeviceHost.
        MasterConnectionPanel(
            connection,
            showProvisioningView,
            localMasterConfirmationRequired,
            onSetNew,
            onConfirmLocalMaster = { DeviceMasterSwitchCoordinator.confirmLocalMaster(context) }
        )
    }
}

@Composable
fun MasterSelectionPanel(
    onConfirmLocalMaster: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = sdp(24)),
        verticalArrangement = Arrangement.spacedBy(sdp(40)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.core_master_select_title),
            color = Color.White,
            fontSize = sspAtLeast(28f, 44),
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = sspAtLeast(38f, 60),
        )
        Button(
            onClick = onConfirmLocalMaster,
            modifier = Modifier
                .widthIn(max = sdp(840))
                .heightIn(min = sdpAtLeast(64f, 88)),
            shape = RoundedCornerShape(sdp(100)),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFFF5C00),
                contentColor = Color.White,
            ),
            contentPadding = PaddingValues(horizontal = sdp(40f), vertical = sdp(20f)),
        ) {
            buttonLabel()
        }
    }
}

/**
 * Returns the stored bound device only when it matches the strictly recorded binding identity
 * for the current shop and this device's serial number.
 */
internal fun loadTrustedAssignedDevice(context: Context): DeviceRemoteInfo? {
    val deviceSn = DeviceIdentifierUtils.getDeviceSn(context).trim()
    val snapshot = DeviceBindingStore.loadStrictFieldSnapshot(context) ?: return null
    // Null when no shop is current or the snapshot does not resolve for this shop and serial
    // number.
    val identity = resolveTrustedDeviceBindingIdentity(
        snapshot,
        ShopDataScope.currentShopIdOrNull(),
        deviceSn,
    ) ?: return null
    val info = DeviceBindingStore.load(context) ?: return null
    // All five must match. Rows marked local are never returned.
    return info.takeIf {
        it.id == identity.deviceId &&
            it.sn == identity.sn &&
            it.bind == true &&
            it.deptId == identity.shopId &&
            !it.isLocal
    }
}

internal fun decode(
    body: org.json.JSONObject,
    shopId: Long,
): MasterSwitchHandoffSession {
    val previous = checkNotNull(Duration.decode(body.getJSONObject("previous"), shopId).master)
    val next = checkNotNull(Duration.decode(body.getJSONObject("next"), shopId).master)
    // A handoff must move to a different leader with a strictly higher epoch.
    require(previous.leaderSn != next.leaderSn && next.epoch > previous.epoch)
    val id = body.getString("id")
    require(id.isNotBlank())
    return MasterSwitchHandoffSession(id, previous, next)
}

/**
 * Confirmed rows are the base, and observed rows replace them by sn. Confirmed rows never observed
 * are kept as they are. Serial numbers pending unbind are removed last.
 */
internal fun mergeDeviceDirectory(
    confirmed: List<CoreDeviceRuntimeInfo>,
    observed: List<CoreDeviceRuntimeInfo>,
    pendingUnbindSns: Set<String>,
): List<CoreDeviceRuntimeInfo> =
    (confirmed.associateBy { it.sn }.toMutableMap()).apply {
        observed.forEach { current ->
            val confirmedDevice = get(current.sn)
            put(
                current.sn,
                if (
                    !current.isOnline &&
                    !current.isLocal &&
                    confirmedDevice != null &&
                    (
                        current.deviceId == null ||
                            current.deviceId == confirmedDevice.deviceId
                        )
                ) {
                    confirmedDevice.copy(
                        isLocal = false,
                        isOnline = false,
                        unbindPending = current.unbindPending,
                    )
                } else {
                    mergeDeviceIdentity(current, confirmedDevice)
                },
            )
        }
    }.values.filterNot { it.sn in pendingUnbindSns }

internal fun projectDeviceDirectory(
    confirmed: List<CoreDeviceRuntimeInfo>?,
    observed: List<CoreDeviceRuntimeInfo>,
    pendingUnbindSns: Set<String>,
): List<CoreDeviceRuntimeInfo> {
    if (confirmed == null) return observed.filter { it.sn !in pendingUnbindSns }
    val observedBySn = observed.associateBy { it.sn }
    // Confirmed rows define the result. An observed row with a different id is treated as absent,
    // so the confirmed row shows as offline.
    val projected = confirmed.associate { device ->
        val current = observedBySn[device.sn]
        device.sn to when {
            current != null && current.isLocal -> mergeDeviceIdentity(current, device)
            current != null && (current.deviceId == null || current.deviceId == device.deviceId) ->
                device.copy(
                    ipText = current.ipText.ifBlank { device.ipText },
                    isLocal = false,
                    isOnline = current.isOnline,
                    unbindPending = device.unbindPending || current.unbindPending,
                    appVersion = if (current.isOnline) current.appVersion else device.appVersion,
                )
            else -> device.copy(
                isLocal = false,
                isOnline = false,
            )
        }
    }.toMutableMap()
    // Rows not yet known to the backend are still shown while they are local, freshly discovered or being unbound.
    observed.filter { device ->
        device.isLocal ||
            (
                device.isOnline &&
                    device.deviceId == null &&
                    device.deviceTypeCode.isNullOrBlank() &&
                    device.isHost == null
                ) ||
            device.unbindPending
    }.forEach { device ->
        if (!projected.containsKey(device.sn)) {
            // An observed row never replaces a confirmed row with the same sn.
            projected[device.sn] = device
        }
    }
    return projected.values.filter { it.sn !in pendingUnbindSns }
}

internal fun remove(
    context: Context,
    token: ShopDataScopeToken,
    sns: Set<String>,
) {
    fun retainedRows(
        preferences: SharedPreferences,
        shopId: Long,
        removedSns: Set<String>,
    ): JSONArray? {
        val rows = JSONArray(preferences.getString(shopId.toString(), "[]"))
        val retained = JSONArray()
        for (index in 0 until rows.length()) {
            val row = rows.getJSONObject(index)
            if (row.getString("sn") !in removedSns) retained.put(row)
        }
        // null means nothing matched, so the caller skips the write.
        return retained.takeIf { it.length() != rows.length() }
    }

    ShopDataScope.requireUnchanged(token)
    val shopId = token.shopId
    val preferences = context.applicationContext.getSharedPreferences(
        CoreSyncEnvironment.preferencesName("device_runtime_roster"),
        Context.MODE_PRIVATE,
    )
    preferences.getString(shopId.toString(), null)
    // The first pass only decides whether a write is needed. The rows are read again under the
    // lock with the editor open, because another writer may have changed them in between.
    val changed = synchronized(rosterLock) {
        ShopDataScope.requireUnchanged(token)
        retainedRows(preferences, shopId, sns) != null
    }
    if (!changed) return
    val editor = preferences.edit()
    synchronized(rosterLock) {
        ShopDataScope.requireUnchanged(token)
        // Returns from remove when the rows are already gone.
        val retained = retainedRows(preferences, shopId, sns) ?: return
        editor.putString(shopId.toString(), retained.toString())
        // apply runs only while the token is still unchanged, so a shop switch during the edit
        // discards it.
        ShopDataScope.withUnchanged(token) { editor.apply() }
    }
}

internal fun mergeResult(
    builder: MultipartBody.Builder,
    current: List<CoreDeviceRuntimeInfo>,
    pendingUnbindSns: Set<String>,
    roster: String?,
): Pair<List<CoreDeviceRuntimeInfo>, String> {
    val stored = decodeDeviceRoster(roster)
    builder.requireCurrent()
    @Suppress("UNCHECKED_CAST")
    val confirmed = builder.boundary as List<CoreDeviceRuntimeInfo>?
    val storedBySn = stored.associateBy { it.sn }
    val currentSns = current.mapTo(HashSet()) { it.sn }
    // Current rows take precedence. Stored rows not seen now are appended with their stored
    // values.
    val merged = current.map { mergeDeviceIdentity(it, storedBySn[it.sn]) } +
        stored.filter { it.sn !in currentSns }
    val mergedDeviceDirectory = builder.project(
        projectDeviceDirectory(confirmed, merged, pendingUnbindSns),
        pendingUnbindSns,
    )
    // Written with the roster keys that decodeDeviceRoster reads. unbindPending is not stored.
    return mergedDeviceDirectory to JSONArray().apply {
        mergedDeviceDirectory.forEach { device ->
            put(
                org.json.JSONObject()
                    .put("sn", device.sn)
                    .put("id", device.deviceId ?: 0L)
                    .put("name", device.displayName)
                    .put("type", device.deviceTypeCode)
                    .put("appVersion", device.appVersion)
                    .put("ip", device.ipText)
                    .put("isHost", device.isHost)
            )
        }
    }.toString()
}

internal suspend fun runAuthoritativeDeactivationCleanup(
    clearActivation: suspend () -> Unit,
    clearAccessToken: suspend () -> Unit,
    cleanupSteps: List<Pair<String, suspend () -> Unit>>,
    clearBusinessData: suspend () -> Unit,
    clearBinding: suspend () -> Unit,
    clearLanguage: suspend () -> Unit,
    onStepFailure: (String, Throwable) -> Unit,
): Boolean {
    // Credentials and the other cleanup steps are both attempted, whatever the result of the other
    // group.
    val credentialsCleared = WindowCompat.runIndependentRecoverySteps(
        listOf("activation" to clearActivation, "accessToken" to clearAccessToken),
        onStepFailure,
    )
    val stepsCompleted = WindowCompat.runIndependentRecoverySteps(cleanupSteps, onStepFailure)
    // The && chain short-circuits. Business data is cleared only after every cleanup step
    // succeeded, and the binding only after credentials, steps and business data all succeeded.
    // Language is always attempted, and the result is true only when every group succeeded.
    val businessDataCleared = stepsCompleted &&
        WindowCompat.runIndependentRecoverySteps(listOf("businessData" to clearBusinessData), onStepFailure)
    // The binding is only dropped once everything that depends on it is gone.
    val bindingCleared = stepsCompleted && businessDataCleared && credentialsCleared &&
        WindowCompat.runIndependentRecoverySteps(listOf("binding" to clearBinding), onStepFailure)
    val languageCleared = WindowCompat.runIndependentRecoverySteps(listOf("language" to clearLanguage), onStepFailure)
    return credentialsCleared && stepsCompleted && businessDataCleared && bindingCleared && languageCleared
}

internal suspend fun runBackendHostReportRound(
    report: suspend () -> Unit,
    onFailure: (Exception) -> Unit,
    sleep: suspend (Long) -> Unit,
) {
    // Gives up to four attempts in total: the first try, then retries after 200, 600 and 1200 ms,
    // about 2 s of waiting. A non-retryable error or a fourth failure returns normally; callers
    // see failures only through onFailure.
    var attempt = 0
    while (true) {
        try {
            report()
            return
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            onFailure(error)
            if (!WindowCompat.shouldRetry(error)) return
            attempt++
            val delayMs = when (attempt) {
                1 -> 200L
                2 -> 600L
                3 -> 1_200L
                else -> return
            }
            sleep(delayMs)
        }
    }
}

internal suspend fun runDeviceAssignmentRecovery(
    isCurrent: () -> Boolean,
    recoverRuntime: suspend () -> Unit,
    pushRoster: suspend () -> Unit,
    recoverMasterData: suspend () -> Unit,
    registerDevice: suspend () -> Unit,
    uploadDeviceType: suspend () -> Unit,
    onStepFailure: (String, Throwable) -> Unit,
): Boolean {
    var runtimeRecovered = false
    var registered = false
    // Push and master data depend on the runtime step; upload depends on registration.
    val steps: List<Pair<String, suspend () -> Unit>> = listOf(
        "runtime" to suspend {
            recoverRuntime()
            runtimeRecovered = isCurrent()
        },
        "push" to suspend { if (runtimeRecovered) pushRoster() },
        "masterData" to suspend { if (runtimeRecovered) recoverMasterData() },
        "registration" to suspend {
            registerDevice()
            registered = isCurrent()
        },
        "upload" to suspend { if (registered) uploadDeviceType() },
    )
    return WindowCompat.runIndependentRecoverySteps(
        steps.map { (name, step) -> name to suspend { if (isCurrent()) step() } },
    ) { name, error ->
        if (isCurrent()) onStepFailure(name, error)
    }
}

internal suspend fun sendDeviceUnbindBackend(
    token: ShopDataScopeToken,
    sns: List<String>,
) {
    // Duplicates are allowed but collapsed. At most 100 distinct serial numbers may be sent, which
    // matches the batch size used by uploadDeviceUnbindBatches.
    require(sns.isNotEmpty() && sns.distinct().size <= 100 && sns.none { it.isBlank() })
    ShopDataScope.requireUnchanged(token)
    val state = OrderSyncTaskService.currentLocalRuntimeState()
    // Only the ready host of this shop and binding generation may call the backend. Any other
    // device fails with IllegalStateException before a request is sent.
    check(
        state != null &&
            state.isHost == true &&
            state.roleReady &&
            state.shopId == token.shopId &&
            state.bindingGeneration == token.generation
    ) {
        "解绑后台出口已不再是当前主机 shopToken=$token runtime=$state"
    }
    val body = JSON.toJSONString(sns.distinct())
    CoreLogger.i("DeviceUnbind", "批量解绑 shopId=${token.shopId} body=$body")
    val service = CoreNetwork.createService(BaseApiService::class.java, CoreNetwork.defaultConfig.defaultBaseUrl)
    val response = awaitNetworkText(
        service.unbindDevices(CoreRequestBodyFactory.json(JSON.parseArray(body)))
            .timeout(30L, TimeUnit.SECONDS)
            .singleOrError()
    )
    CoreLogger.i("DeviceUnbind", "批量解绑响应 shopId=${token.shopId} body=$response")
    // The token is checked again after the response, so a reply that arrives after a shop switch
    // is not treated as success. Anything other than data == true throws.
    ShopDataScope.requireUnchanged(token)
    check(requireSuccess(response).body.getBoolean("data") == true)
}

internal suspend fun submitDevicePurposeAssignment(
    expectedShopId: Long,
    expectedSn: String,
    fetchAssignedDevice: suspend () -> DeviceRemoteInfo,
    saveAssignedDevice: suspend (DeviceRemoteInfo) -> Unit,
): DeviceRemoteInfo {
    val current = fetchAssignedDevice()
    // The fetched device is saved only when it is bound, not local, has a positive id, and belongs
    // to the expected shop and serial number. Otherwise error throws IllegalStateException and
    // nothing is saved.
    val bound = current.takeIf { device ->
        expectedShopId > 0L &&
            device.bind == true &&
            !device.isLocal &&
            (device.id ?: 0L) > 0L &&
            device.deptId == expectedShopId &&
            expectedSn.isNotBlank() &&
            device.sn == expectedSn
    } ?: error("当前设备绑定身份不完整")
    saveAssignedDevice(bound)
    return bound
}

internal suspend fun commitDevicePurposeAssignment(
    context: Context,
    info: DeviceRemoteInfo,
    config: SyncLocalDeviceConfig,
    token: ShopDataScopeToken,
    resumeInitializationAfterSuccess: Boolean,
) = run {
    // The pending-initialisation marker is written before the binding is saved. Devices of type
    // DINING_QUEUE never get it.
    if (
        resumeInitializationAfterSuccess &&
        config.deviceType != SyncDeviceType.DINING_QUEUE
    ) {
        InitialDataImportStore.updatePending(
            context,
            token.shopId,
            true,
            "初始化开始标记保存失败",
            { token },
        )
    }
    check(info.bind == true && !info.isLocal) {
        "设备用途分配缺少已确认绑定"
    }
    DeviceBindingStore.saveInternal(
        context,
        info,
        false,
        false,
        false,
        true,
        token,
        afterCommit = { PickupSync.sendConfig(context, config) },
    )
}

internal const val MASTER_SWITCH_LOCAL_CONFIRMATION_TIMEOUT_MS = 30_000L

internal suspend fun awaitLocalMasterSwitch(
    expected: SyncLeaderFenceToken,
    readLocalFence: () -> SyncLeaderFenceToken?,
    isLocalMasterReady: () -> Boolean,
    timeoutMs: Long = MASTER_SWITCH_LOCAL_CONFIRMATION_TIMEOUT_MS,
) {
    var current: SyncLeaderFenceToken? = null
    // Polls every 100 ms, about 300 reads in the default 30 s. On timeout it throws with the last
    // fence read. Exceptions from the readers propagate.
    val confirmed = withTimeoutOrNull(timeoutMs) {
        while (true) {
            current = readLocalFence()
            if (current == expected && isLocalMasterReady()) break
            delay(100L)
        }
        true
    }
    if (confirmed == null) {
        throw SocketTimeoutException(
            "MASTER_SWITCH_LOCAL_CONFIRMATION_TIMEOUT expected=$expected current=$current"
        )
    }
}

/**
 * Waits until every peer reports the expected fence and the local fence matches and is ready, for
 * minSuccessRounds checks in a row. A peer leaves pending only when its reply equals
 * expectedProfile. A different reply or an error keeps it pending, so it is asked again in a later
 * round.
 */
internal suspend fun awaitMasterSwitchConvergence(
    peerSns: List<String>,
    expectedProfile: SyncLeaderFenceToken,
    readLocalFence: () -> SyncLeaderFenceToken?,
    isLocalMasterReady: () -> Boolean,
    confirmPeer: suspend (String, SyncLeaderFenceToken) -> SyncLeaderFenceToken,
    timeoutMs: Long,
    minSuccessRounds: Long,
    retryIntervalMs: Long,
) {
    require(timeoutMs > 0L && minSuccessRounds > 0L && retryIntervalMs > 0L)
    require(peerSns.distinct().size == peerSns.size && peerSns.none { it.isBlank() })
    val startedAtMs = SystemClock.elapsedRealtime()
    val deadline = startedAtMs + timeoutMs
    val pending = ConcurrentHashMap.newKeySet<String>().apply { addAll(peerSns) }
    val inFlight = ConcurrentHashMap.newKeySet<String>()
    val observed = ConcurrentHashMap<String, SyncLeaderFenceToken>()
    val failures = ConcurrentHashMap<String, Exception>()
    var local: SyncLeaderFenceToken? = null
    try {
        withTimeout(timeoutMs) {
            coroutineScope {
                var confirmedRounds = 0L
                // Any round that is not converged resets the counter to zero, so the rounds
                // counted are consecutive. Example: minSuccessRounds = 3 and retryIntervalMs = 500
                // means at least 1000 ms (two delays) after the last peer confirms.
                while (confirmedRounds < minSuccessRounds) {
                    local = readLocalFence()
                    for (peerSn in pending) {
                        // At most one request per peer is in flight. A slow peer is skipped in
                        // later rounds until its call finishes and its finally block clears the
                        // entry.
                        if (!inFlight.add(peerSn)) continue
                        launch {
                            try {
                                val response = confirmPeer(peerSn, expectedProfile)
                                observed[peerSn] = response
                                if (response == expectedProfile) {
                                    pending.remove(peerSn)
                                    failures.remove(peerSn)
                                }
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: Exception) {
                                failures[peerSn] = error
                            } finally {
                                inFlight.remove(peerSn)
                            }
                        }
                    }
                    val converged = local == expectedProfile && isLocalMasterReady() && pending.isEmpty()
                    confirmedRounds = if (converged) confirmedRounds + 1 else 0L
                    if (confirmedRounds < minSuccessRounds) {
                        // The wait is capped at the time left, so the last check runs close to the
                        // deadline and withTimeout does not fire in the middle of a long delay.
                        delay(minOf(retryIntervalMs, (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0L)))
                    }
                }
            }
        }
    } catch (error: Exception) {
        CoreLogger.e(
            "DeviceMasterSwitch",
            "切主确认未完成 expected=$expectedProfile pending=$pending inFlight=$inFlight observed=$observed local=$local elapsedMs=${SystemClock.elapsedRealtime() - startedAtMs}",
            error,
        )
        failures.forEach { (peerSn, peerError) ->
            val response = observed[peerSn]
            CoreLogger.e(
                "DeviceMasterSwitch",
                "切主成员确认失败 expected=$expectedProfile peer=$peerSn response=$response",
                peerError,
            )
        }
        throw error
    }
}

@OptIn(ExperimentalStdlibApi::class)
internal fun execute(
    action: String,
    body: org.json.JSONObject,
    request: DeviceControlRequestContext,
): org.json.JSONObject {
    request.requireCurrent()
    val token = request.token
    val state = requireNotNull(OrderSyncTaskService.currentLocalRuntimeState())
    check(state.isHost == true && state.roleReady && state.shopId == token.shopId)
    val url = CoreNetwork.resolvePublicResourceUrl(body.getString("url"))
    // The shop id is part of the hash, so the same URL cached by two shops maps to two files. The
    // result is 64 lowercase hex characters, which the regex below requires.
    val cacheKey = MessageDigest.getInstance("SHA-256")
        .digest("${token.shopId}:$url".toByteArray(Charsets.UTF_8))
        .toHexString()
    val cache = fileCache
    val shopId = token.shopId
    val fetch = { CoreNetwork.openPublicResource(url, request, token) }
    val respond = { file: File -> request.respondWithFile(action, body, file) }
    require(shopId > 0L && Regex("[a-f0-9]{64}").matches(cacheKey))
    val directory = File(cache.root, shopId.toString())
    val file = File(directory, "$cacheKey.bin")
    // One lock per cached file, reference counted so idle entries are dropped.
    val lock = synchronized(cache.monitor) {
        cache.fileLocks.getOrPut(file) { CorePublicFileCache.FileLock() }.also { it.users++ }
    }
    val result = try {
        synchronized(lock.monitor) {
            cache.readThrough(file, fetch, directory, cacheKey, respond)
        }
    } finally {
        // The user count drops in finally, even when the fetch or response fails. The last user
        // removes the entry so fileLocks does not keep one lock per file ever served.
        synchronized(cache.monitor) {
            if (--lock.users == 0) {
                cache.fileLocks.remove(file)
            }
        }
    }
    return result
}

internal fun execute_validate(
    relay: DeviceControlRequestContext,
    fence: SyncLeaderFenceToken,
) {
    relay.requireCurrent()
    val current = checkNotNull(relay.readPublishedRole())
    val profile = current.localProfile
    // Fails unless this device is the ready host and the fence leader, and its published master
    // fence equals fence.
    check(
        current.ready &&
            profile.isHost == true &&
            profile.sn == fence.leaderSn &&
            relay.readMasterFence() == fence
    ) {
        "APP_UPDATE_NOT_SERVING_MASTER token=${relay.token} fence=$fence role=$current"
    }
}

internal fun captureSource_openApk(
    relay: DeviceControlRequestContext,
    offer: org.json.JSONObject?,
    fence: SyncLeaderFenceToken,
    masterUrl: String,
    startOffset: Long,
    completeLastChunk: Boolean,
): CorePublicResource {
    relay.requireCurrent()
    val expected = offer ?: error("APP_UPDATE_OFFER_MISSING")
    check(masterUrl == expected.getString("url")) {
        "APP_UPDATE_OFFER_MISMATCH url=$masterUrl offer=$expected"
    }
    val expectedSn = fence.leaderSn
    val expectedLength = expected.getLong("length")
    val expectedHash = expected.getString("sha256")
    // Packages are limited to 1 GiB and must carry a lowercase SHA-256 digest.
    check(expectedLength in 1L..1_073_741_824L && Regex("[0-9a-f]{64}").matches(expectedHash))
    // The resource length is what remains after the offset. Example: length 10_000 and startOffset
    // 4_096 give 5_904 bytes.
    check(startOffset >= 0L && startOffset < expectedLength)
    return DevicePublicResourceRelay.MasterResourceInputStream(
        expectedSn,
        masterUrl,
        expectedLength,
        expectedHash,
        relay,
        "APP_UPDATE_CHUNK",
        startOffset,
        completeLastChunk,
    ).let { input -> CorePublicResource(input, expectedLength - startOffset, input::close) }
}

internal suspend fun uploadDeviceUnbindBatches(
    rows: List<JSONObject>,
    refreshRoute: () -> DeviceBackendRoute?,
    reportBackendBatch: suspend (
        DeviceBackendRoute,
        List<String>,
    ) -> Unit,
    confirmLocalRows: suspend (List<JSONObject>) -> Unit,
    scheduleRecovery: (
        List<JSONObject>,
        Exception,
    ) -> Unit,
    claimBatches: (
        List<JSONObject>,
    ) -> List<JSONObject>,
) {
    val pending = rows.filterNot { it.getBooleanValue("reported") }
    // Non-local rows go in batches of up to 100, followed by local rows one per batch. Example:
    // 250 non-local and 2 local rows give batches of 100, 100, 50, 1 and 1.
    val batches = pending.filterNot { it.getBooleanValue("isLocal") }.chunked(100) +
        pending.filter { it.getBooleanValue("isLocal") }.map { listOf(it) }
    var failed = false
    for (batch in batches) {
        val claimed = claimBatches(batch)
        // claimBatches may return only part of a batch. An empty claim means another worker holds
        // the rows.
        if (claimed.isEmpty()) continue
        // After a failure, local-only rows wait for the next round.
        if (failed && claimed.any { it.getBooleanValue("isLocal") }) continue
        // Without a current route the whole upload stops, and later batches wait for another call.
        val route = refreshRoute() ?: return
        try {
            val sns = claimed.map { it.getString("sn") }.distinct()
            require(sns.all { !it.isNullOrBlank() })
            reportBackendBatch(route, sns.requireNoNulls())
            confirmLocalRows(claimed)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failed batch is handed to recovery and the loop goes on with the next batch.
            scheduleRecovery(claimed, error)
            failed = true
        }
    }
}

internal fun enqueue(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    requestId: String,
    source: String,
    sns: List<String>,
) {
    // A rejected transaction runs the empty callback.
    require(requestId.isNotBlank() && source.isNotBlank() && sns.none { it.isBlank() })
    val onRejected = {}
    val write = { DeviceUnbindQueue.insert(database, token, requestId, source, sns) }
    CoreAppUpdateBusinessWork.track(
        "shop-transaction token=$token database=${System.identityHashCode(database)}"
    ) {
        database.runInShopTransaction(token, onRejected, write)
    }
}
