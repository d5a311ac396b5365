/*
 * Gathers device helpers used around binding, device directories and master switching. Device info
 * moves between fastjson objects and DeviceRemoteInfo, and pending device-type and unbind rows are
 * validated and split before upload. Roster or directory JSON is decoded into
 * CoreDeviceRuntimeInfo lists and merged with backend rows. Directory snapshots are built by
 * create and re-checked by the four-argument decode against shop, leader, epoch and revision. The
 * suspend orchestration functions take every side effect as a lambda, so the ordering rules
 * between steps live here while the caller supplies the work.
 */
package com.selvero.xyxpos.ordersystem.device

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLocalRuntimeState
import com.selvero.xyxpos.sync.model.toBackendDevicePurpose
import org.json.JSONArray
import java.util.UUID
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
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.InitialDataImportStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.device.CoreDeviceDirectory
import com.selvero.xyxpos.core.device.CoreMasterConnection
import com.selvero.xyxpos.core.device.CoreMasterConnectionState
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
import com.selvero.xyxpos.core.ui.device.CoreConnectionProgressPanel
import com.selvero.xyxpos.core.ui.device.CoreMandatoryUpdatePanel
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.activation.ActivationImportState
import com.selvero.xyxpos.ordersystem.activation.ActivationUiState
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.google.common.base.Preconditions
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MultipartBody
import java.io.File
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import com.selvero.xyxpos.core.network.requireSuccess
import kotlin.time.Duration
import com.selvero.xyxpos.sync.model.MasterSwitchConfirmation

/**
 * sn, name and shopName are always present; the other server fields may be null, and the fields
 * only the backend's device list carries default to null.
 */
data class DeviceRemoteInfo(
    val id: Long?,
    val sn: String,
    val name: String,
    val type: String?,
    val bind: Boolean?,
    val host: Boolean?,
    val online: Boolean? = null,
    val deptId: Long?,
    val shopName: String,
    val deviceConfig: String? = null,
    val createBy: String? = null,
    val createTime: String? = null,
    val lastOnlineTime: String? = null,
    val resolutionWidth: Int? = null,
    val resolutionHigh: Int? = null,
    val remainingMemory: Long? = null,
    val isLocal: Boolean,
)

/**
 * Trims both sides and compares case-sensitively, so " A1 " matches "A1"; a null or blank receiver
 * always gives false, even against a blank row.
 */
internal fun String?.deviceSnMatchesExactly(rowSn: String?): Boolean =
    orEmpty().trim().let { expected ->
        expected.isNotEmpty() && rowSn.orEmpty().trim() == expected
    }

/**
 * Missing string fields become empty strings, so type, deviceConfig, createBy, createTime and
 * lastOnlineTime are never null here even though the class allows it, while boxed numbers and
 * flags stay null when absent.
 */
internal fun toDeviceRemoteInfo(data: JSONObject): DeviceRemoteInfo {
    // deptId may arrive as a number or as digit text, so "12" gives 12 and non-numeric text gives
    // null; a record without isLocal is treated as local.
    return DeviceRemoteInfo(
        id = data.getLong("id"),
        sn = data.getString("sn").orEmpty(),
        name = data.getString("name").orEmpty(),
        type = data.getString("type").orEmpty(),
        bind = data.getBoolean("bind"),
        host = data.getBoolean("host"),
        online = data.getBoolean("online"),
        deptId = data.getLong("deptId") ?: data.getString("deptId")?.toLongOrNull(),
        shopName = data.getString("shopName").orEmpty(),
        deviceConfig = data.getString("deviceConfig").orEmpty(),
        createBy = data.getString("createBy").orEmpty(),
        createTime = data.getString("createTime").orEmpty(),
        lastOnlineTime = data.getString("lastOnlineTime").orEmpty(),
        resolutionWidth = data.getInteger("resolutionWidth"),
        resolutionHigh = data.getInteger("resolutionHigh"),
        remainingMemory = data.getLong("remainingMemory"),
        isLocal = data.getBoolean("isLocal") ?: true,
    )
}

/**
 * Marks a copy as local while keeping every other field; loadTrustedAssignedDevice and
 * submitDevicePurposeAssignment reject records carrying this flag.
 */
internal fun withUploadState(info: DeviceRemoteInfo): DeviceRemoteInfo = info.copy(isLocal = true)

/**
 * Writes each field under the same key toDeviceRemoteInfo reads, so the object decodes back; null
 * string fields come back as empty strings.
 */
internal fun DeviceRemoteInfo.toJsonObject(): JSONObject =
    JSONObject().apply {
        put("bind", bind)
        put("createBy", createBy)
        put("createTime", createTime)
        put("deptId", deptId)
        put("deviceConfig", deviceConfig)
        put("host", host)
        put("id", id)
        put("lastOnlineTime", lastOnlineTime)
        put("name", name)
        put("online", online)
        put("remainingMemory", remainingMemory)
        put("resolutionHigh", resolutionHigh)
        put("resolutionWidth", resolutionWidth)
        put("shopName", shopName)
        put("sn", sn)
        put("type", type)
        put("isLocal", isLocal)
    }

/**
 * Splits the stored pending device-type queue into rows this shop may upload and rows to keep
 * untouched. The returned batch counts both earlier corrupt bodies and rows that fail
 * requireValid, while only valid rows are sent.
 */
internal fun decode(
    state: DeviceTypePendingStorageSnapshot,
    token: ShopDataScopeToken,
    foreign: Set<String>,
): DeviceTypePendingDecodedQueue {
    val legacy = state.body
    val legacyFailures = state.corruptBodies
    val failures: List<String> = try {
        // corruptBodies must parse as a JSON array whose items are all strings; any other content
        // lands in the catch below.
        val stored = requireNotNull(JSON.parseArray(legacyFailures)).toList()
        require(stored.all { it is String })
        stored.map { it as String }
    } catch (error: Exception) {
        logFailure(token, "corrupt_bodies", legacyFailures, error)
        // The unparseable value is kept whole as a single failure so its text is not lost.
        listOf(legacyFailures)
    }

    val queue = try {
        requireNotNull(JSON.parseArray(legacy)).toList()
    } catch (error: Exception) {
        logFailure(token, "queue", legacy, error)
        // When the queue itself can't be parsed nothing is uploaded: the raw queue text joins the
        // earlier failures with duplicates removed, and the failure count is that list's size,
        // e.g. one old failure plus the bad queue gives 2.
        val preserved = (failures + legacy).distinct()
        return DeviceTypePendingDecodedQueue(emptyList(), DeviceTypePendingBatch(preserved.size, emptyList()), preserved, emptyList())
    }
    var failed = 0
    val accepted = mutableListOf<Any?>()
    val uploadRows = mutableListOf<JSONObject>()
    val preservedForeign = mutableListOf<Any?>()
    queue.forEachIndexed { index, value ->
        val row = value as? JSONObject
        val ownerShopId = row?.get("shopId").positiveId()
        val sn = row?.get("sn") as? String
        // A row belongs elsewhere when its positive shopId differs from the token's or its sn is
        // in foreign; a row with no usable shopId counts as this shop's and then fails
        // requireValid.
        if ((ownerShopId != null && ownerShopId != token.shopId) || (sn != null && sn in foreign)) {
            preservedForeign.add(value)
        } else {
            // accepted keeps every own-shop entry, including those that fail validation below.
            accepted.add(value)
            try {
                // A non-object entry leaves row null, so requireNotNull throws and the entry is
                // counted as failed.
                requireNotNull(row).requireValid(
                    token = token,
                    expectedSn = null,
                )
                uploadRows.add(row)
            } catch (error: Exception) {
                failed++
                logFailure(token, "row[$index]", JSON.toJSONString(value), error)
            }
        }
    }
    return DeviceTypePendingDecodedQueue(
        accepted,
        DeviceTypePendingBatch(failures.size + failed, uploadRows),
        failures,
        preservedForeign,
    )
}

/**
 * Throws IllegalArgumentException at the first broken rule: the row must name the token's shop, a
 * positive deviceId, a non-blank requestId and a targetType that BackendDeviceType knows.
 */
internal fun JSONObject.requireValid(
    token: ShopDataScopeToken,
    expectedSn: String?,
) {
    require(get("shopId").positiveId() == token.shopId)
    require(get("deviceId").positiveId() != null)
    val sn = get("sn") as? String
    // A non-null expectedSn takes the place of the row's sourceSn; either way it must equal sn
    // ignoring case, e.g. "ab12" matches "AB12".
    val sourceSn = expectedSn ?: get("sourceSn") as? String
    require(!sn.isNullOrBlank() && !sourceSn.isNullOrBlank() && sourceSn.equals(sn, ignoreCase = true))
    require((get("requestId") as? String).isNullOrBlank().not())
    require(BackendDeviceType.fromValue(get("targetType") as? String) != null)
}

/**
 * Accepts whole-number boxes and numeric text, giving null for zero, negatives, floating-point
 * values and anything else: "42" gives 42, while "0" and 3.0 give null.
 */
internal fun Any?.positiveId(): Long? =
    when (this) {
        is Byte -> toLong().takeIf { it > 0L }
        is Short -> toLong().takeIf { it > 0L }
        is Int -> toLong().takeIf { it > 0L }
        is Long -> this.takeIf { it > 0L }
        is String -> toLongOrNull()?.takeIf { it > 0L }
        else -> null
    }

/**
 * Writes the token, the location label such as "queue" or "row[3]", the full raw body and the
 * stack trace to the network log.
 */
internal fun logFailure(
    token: ShopDataScopeToken,
    location: String,
    body: String,
    error: Exception,
) {
    CoreLogger.network(
        "DeviceTypeUpload",
        "用途责任解码失败 token=$token location=$location body=$body\n${error.stackTraceToString()}",
    )
}

internal fun resolveDeviceBackendRoute(
    token: ShopDataScopeToken,
    runtimeSnapshot: SyncLocalRuntimeState?,
    masterSnProvider: () -> String?,
): DeviceBackendRoute? {
    // The snapshot must be role-ready and carry the token's shop and binding generation; a
    // snapshot from an older binding of the same shop yields null.
    val current = runtimeSnapshot?.takeIf { state ->
        state.roleReady && state.shopId == token.shopId && state.bindingGeneration == token.generation
    } ?: return null
    // A host reports directly and needs no master. A non-host needs the non-blank master SN. An
    // unknown role or stale runtime yields null.
    if (current.isHost == true) return DeviceBackendRoute(true, "")
    // masterSnProvider is only called for a non-host.
    if (current.isHost == false) masterSnProvider()?.takeIf { it.isNotBlank() }?.let { return DeviceBackendRoute(false, it) }
    return null
}

/**
 * Keeps devices that are not awaiting unbind, have a known host role and whose type code
 * BackendDeviceType recognizes.
 */
internal fun List<CoreDeviceRuntimeInfo>.filterAssignedDevicesForUpload(): List<CoreDeviceRuntimeInfo> =
    filter {
        !it.unbindPending &&
            it.isHost != null &&
            BackendDeviceType.fromValue(it.deviceTypeCode) != null
    }

/**
 * Reads the roster array format with id, name, type, ip and isHost keys; a null body decodes as an
 * empty list, and every row comes out remote and offline.
 */
internal fun decodeDeviceRoster(body: String?): List<CoreDeviceRuntimeInfo> {
    val rows = JSONArray(body ?: "[]")
    // Blank-SN rows are dropped after building; a missing or non-positive id becomes a null
    // deviceId, and a non-boolean isHost becomes null.
    return buildList {
        for (i in 0 until rows.length()) {
            val item = rows.getJSONObject(i)
            // getString throws JSONException when sn, name, type or ip is missing, failing the
            // whole decode rather than skipping the row.
            add(
                CoreDeviceRuntimeInfo(
                    sn = item.getString("sn"),
                    deviceId = item.optLong("id").takeIf { it > 0L },
                    displayName = item.getString("name"),
                    deviceTypeCode = item.getString("type"),
                    appVersion = item.optString("appVersion"),
                    ipText = item.getString("ip"),
                    isHost = when (val host = item.opt("isHost")) {
                        is Boolean -> host
                        else -> null
                    },
                    isLocal = false,
                    isOnline = false,
                )
            )
        }
    }.filter { it.sn.isNotBlank() }
}

/**
 * Without identity the roster is a plain array; with identity it is a directory snapshot object
 * that decode verifies before its devices are listed.
 */
internal fun decodeDiscoveryAddressRows(
    shopId: Long,
    roster: String?,
    includeIdentity: Boolean,
): List<CoreDeviceRuntimeInfo> {
    require(shopId > 0L)
    if (roster == null) return emptyList()
    if (!includeIdentity) return decodeDeviceRoster(roster)
    // leader and epoch are taken from the snapshot itself, so of its identity fields only shopId
    // is actually checked against the caller.
    val snapshot = org.json.JSONObject(roster)
    return decode(
        snapshot,
        shopId,
        snapshot.getString("leader"),
        snapshot.getLong("epoch"),
    ).devices("", emptySet())
}

/**
 * Reads the record format that create writes. Unlike decodeDeviceRoster it keeps blank SNs and
 * requires deviceId and unbindPending, throwing JSONException when they are absent; a stored 0
 * deviceId becomes null.
 */
internal fun decodeRecords(recordsJson: String): List<CoreDeviceRuntimeInfo> {
    val rows = JSONArray(recordsJson)
    return buildList {
        for (i in 0 until rows.length()) {
            val item = rows.getJSONObject(i)
            add(
                CoreDeviceRuntimeInfo(
                    sn = item.getString("sn"),
                    deviceId = item.getLong("deviceId").takeIf { it > 0L },
                    displayName = item.getString("displayName"),
                    deviceTypeCode = item.getString("deviceTypeCode"),
                    appVersion = item.optString("appVersion"),
                    ipText = item.getString("ipText"),
                    isHost = when (val host = item.opt("isHost")) {
                        is Boolean -> host
                        else -> null
                    },
                    unbindPending = item.getBoolean("unbindPending"),
                    isLocal = false,
                    isOnline = false,
                )
            )
        }
    }
}

/**
 * Validates a device list and packs it into a snapshot whose records text is the JSON form
 * decodeRecords reads.
 */
internal fun create(
    shopId: Long,
    epoch: Long,
    leader: String,
    devices: List<CoreDeviceRuntimeInfo>,
): DeviceDirectorySnapshot {
    // Throws IllegalArgumentException for a non-positive shop or epoch, a blank leader, or a
    // duplicate or blank SN.
    require(shopId > 0L && leader.isNotBlank() && epoch > 0L)
    require(devices.map { it.sn }.distinct().size == devices.size)
    require(devices.none { it.sn.isBlank() })
    // Exactly one host, and it must be the leader the snapshot is published for.
    require(
        devices.count { it.isHost == true } == 1 &&
            devices.single { it.isHost == true }.sn == leader
    )
    val records = JSONArray()
    // Sorting by SN makes the records text the same for any input order of the same devices; a
    // null deviceId is stored as 0, which decodeRecords turns back into null.
    devices.sortedBy { it.sn }.forEach { device ->
        records.put(
            org.json.JSONObject()
                .put("sn", device.sn)
                .put("deviceId", device.deviceId ?: 0L)
                .put("displayName", device.displayName)
                .put("deviceTypeCode", device.deviceTypeCode)
                .put("appVersion", device.appVersion)
                .put("ipText", device.ipText)
                .put("isHost", device.isHost)
                .put("unbindPending", device.unbindPending)
        )
    }
    return DeviceDirectorySnapshot(shopId, epoch, leader, records.toString())
}

/**
 * Checks that a received snapshot belongs to the expected shop, leader and epoch, that its records
 * pass create's rules, and that its revision matches. A failed check throws
 * IllegalArgumentException, and a missing key throws JSONException.
 */
internal fun decode(
    body: org.json.JSONObject,
    shopId: Long,
    leader: String,
    epoch: Long,
): DeviceDirectorySnapshot {
    require(
        body.getLong("shopId") == shopId &&
            body.getString("leader") == leader &&
            body.getLong("epoch") == epoch
    ) {
        "设备资料快照不属于当前店铺或主机"
    }
    val records = body.getString("records")
    // The snapshot is built from the records text exactly as received rather than from a
    // re-serialized copy.
    val snapshot = DeviceDirectorySnapshot(shopId, epoch, leader, records)
    // The rebuilt snapshot is discarded; this call runs only for its checks: unique non-blank SNs
    // and a single host equal to leader.
    create(shopId, epoch, leader, decodeRecords(records))
    require(snapshot.revision == body.getString("revision")) {
        "设备资料摘要不匹配"
    }
    return snapshot
}

fun SyncDeviceType.toBackendDeviceType(): String =
    when (this) {
        // Only ORDER_KIOSK is renamed; the other kinds go by their backend purpose.
        SyncDeviceType.CASHIER -> "CASHIER"
        SyncDeviceType.KDS -> "KDS"
        SyncDeviceType.SERVER -> "SERVER"
        SyncDeviceType.ORDER_KIOSK -> "SELF_SERVICE"
        SyncDeviceType.AD -> "AD"
        SyncDeviceType.DINING_QUEUE -> "DINING_QUEUE"
        else -> toBackendDevicePurpose().value
    }

/**
 * Turns backend device rows into runtime entries for the given shop. Rows without a positive id,
 * with a deptId other than shopId, or with a blank sn are dropped, and a non-positive shopId drops
 * every row. Type and IP are left empty and the host role unknown.
 */
internal fun backendDirectoryDevices(
    shopId: Long,
    rows: List<JSONObject>,
): List<CoreDeviceRuntimeInfo> =
    rows.mapNotNull { row ->
        val deviceId = row.getLong("id")?.takeIf { it > 0L } ?: return@mapNotNull null
        val sn = row.getString("sn").orEmpty()
        if (
            shopId <= 0L ||
            row.getLong("deptId") != shopId ||
            sn.isBlank()
        ) {
            return@mapNotNull null
        }
        CoreDeviceRuntimeInfo(
            sn = sn,
            deviceId = deviceId,
            displayName = row.getString("name").orEmpty(),
            deviceTypeCode = "",
            ipText = "",
            isHost = null,
            isLocal = false,
            isOnline = false,
        )
    }

/**
 * Merges the backend directory with local runtime rows, keyed by SN.
 */
internal fun mergeBackendDeviceDirectory(
    confirmed: List<CoreDeviceRuntimeInfo>?,
    local: List<CoreDeviceRuntimeInfo>,
): List<CoreDeviceRuntimeInfo> {
    // A null backend list leaves the local rows as they are.
    if (confirmed == null) return local
    return buildMap<String, CoreDeviceRuntimeInfo> {
        // Backend rows carry no device type or host role.
        confirmed.forEach { device ->
            put(
                device.sn,
                device.copy(
                    deviceTypeCode = "",
                    isHost = null,
                ),
            )
        }
        // A local row replaces the backend row for its SN, keeping its own type and role and only
        // borrowing the backend's id or name where its own is missing. E.g. backend A with id 5
        // and local A with no id and name "Front" give A with id 5 and name "Front".
        local.forEach { device ->
            val remote = get(device.sn)
            // A local row absent from the backend survives only if it is this device, an online
            // peer not yet registered (no id, type or role), or awaiting unbind; other local rows
            // are dropped. Result order follows insertion: backend rows first, then surviving
            // local-only rows.
            val keepLocalRow =
                device.isLocal ||
                    (
                        device.isOnline &&
                            device.deviceId == null &&
                            device.deviceTypeCode.isNullOrBlank() &&
                            device.isHost == null
                        ) ||
                    device.unbindPending
            if (remote != null || keepLocalRow) {
                put(
                    device.sn,
                    device.copy(
                        deviceId = device.deviceId ?: remote?.deviceId,
                        displayName = device.displayName.ifBlank { remote?.displayName.orEmpty() },
                    ),
                )
            }
        }
    }.values.toList()
}

/**
 * Builds a per-environment storage key for a master-switch release. The last part is a name-based
 * UUID of the JSON array [namespace, requestId, targetSn], so the same three values always give
 * the same key, and the array encoding keeps ("a","bc") and ("ab","c") as different inputs.
 */
internal fun key(
    shopId: Long,
    shopStorageNamespace: String,
    requestId: String,
    targetSn: String,
): String =
    "master.switch.release.$shopId.${CoreSyncEnvironment.current}." +
        UUID.nameUUIDFromBytes(
            JSONArray()
                .put(shopStorageNamespace)
                .put(requestId)
                .put(targetSn)
                .toString()
                .toByteArray(Charsets.UTF_8),
        )

/**
 * Advertising devices ("AD") and devices awaiting unbind take no part in a master switch.
 */
internal fun List<CoreDeviceRuntimeInfo>.masterSwitchParticipants(): List<CoreDeviceRuntimeInfo> =
    filterNot {
        it.unbindPending || it.deviceTypeCode == "AD"
    }

/**
 * Fails unless [current] holds the same master-switch members as [expected]: the same serial
 * numbers, each with the same identity (device id, type, host flag, local flag, pending unbind).
 */
internal fun requireMasterSwitchMembersUnchanged(
    expected: List<CoreDeviceRuntimeInfo>,
    current: List<CoreDeviceRuntimeInfo>,
) {
    // Both lists become maps keyed by SN, so list order does not matter, and fields outside the
    // identity, such as display name or IP, may change freely.
    check(requireMasterSwitchMembersUnchanged_identities(expected) == requireMasterSwitchMembersUnchanged_identities(current)) {
        "MASTER_SWITCH_MEMBERS_CHANGED expected=$expected current=$current"
    }
}

internal fun requireMasterSwitchMembersUnchanged_identities(
    devices: List<CoreDeviceRuntimeInfo>,
): Map<String, MasterSwitchMemberIdentity> {
    // An empty list, a blank SN or a duplicate SN fails with IllegalStateException before any
    // comparison.
    check(
        devices.isNotEmpty() &&
            devices.none { it.sn.isBlank() } &&
            devices.map { it.sn }.distinct().size == devices.size
    ) {
        "INVALID_MASTER_SWITCH_MEMBERS rows=$devices"
    }
    return devices.associate { device ->
        device.sn to MasterSwitchMemberIdentity(
            device.deviceId,
            device.deviceTypeCode.orEmpty(),
            device.isHost,
            device.isLocal,
            device.unbindPending,
        )
    }
}

/**
 * Lock held by remove around reading and rewriting the roster preferences.
 */
internal val rosterLock = Any()

/**
 * Returns the stored bound device only when it matches the strictly recorded binding identity
 * for the current shop and this device's serial number.
 */
internal fun loadTrustedAssignedDevice(context: Context): DeviceRemoteInfo? {
    val deviceSn = DeviceIdentifierUtils.getDeviceSn(context).trim()
    val snapshot = DeviceBindingStore.loadStrictFieldSnapshot(context) ?: return null
    val identity = resolveTrustedDeviceBindingIdentity(
        snapshot,
        ShopDataScope.currentShopIdOrNull(),
        deviceSn,
    ) ?: return null
    val info = DeviceBindingStore.load(context) ?: return null
    // Besides id, SN and shop matching the strict snapshot, the record must be bound and not
    // local, so a copy from withUploadState is never returned.
    return info.takeIf {
        it.id == identity.deviceId &&
            it.sn == identity.sn &&
            it.bind == true &&
            it.deptId == identity.shopId &&
            !it.isLocal
    }
}

/**
 * Removes the rows with the given SNs from this shop's stored runtime roster; the token must still
 * be the current scope at each locked step.
 */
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
        // Null means no row matched, so the caller skips writing.
        return retained.takeIf { it.length() != rows.length() }
    }

    ShopDataScope.requireUnchanged(token)
    val shopId = token.shopId
    val preferences = context.applicationContext.getSharedPreferences(
        CoreSyncEnvironment.preferencesName("device_runtime_roster"),
        Context.MODE_PRIVATE,
    )
    preferences.getString(shopId.toString(), null)
    val changed = synchronized(rosterLock) {
        ShopDataScope.requireUnchanged(token)
        retainedRows(preferences, shopId, sns) != null
    }
    // The first locked pass only decides whether any row would go; with none, the preferences are
    // not edited.
    if (!changed) return
    val editor = preferences.edit()
    synchronized(rosterLock) {
        ShopDataScope.requireUnchanged(token)
        // Rows are recomputed under the second lock because the roster may have changed after the
        // first pass; if nothing matches any more, it returns without writing.
        val retained = retainedRows(preferences, shopId, sns) ?: return
        editor.putString(shopId.toString(), retained.toString())
        ShopDataScope.withUnchanged(token) { editor.apply() }
    }
}

/**
 * Clears activation, credentials, business data, binding and language, and returns true only if
 * every group reported success.
 */
internal suspend fun runAuthoritativeDeactivationCleanup(
    clearActivation: suspend () -> Unit,
    clearAccessToken: suspend () -> Unit,
    cleanupSteps: List<Pair<String, suspend () -> Unit>>,
    clearBusinessData: suspend () -> Unit,
    clearBinding: suspend () -> Unit,
    clearLanguage: suspend () -> Unit,
    onStepFailure: (String, Throwable) -> Unit,
): Boolean {
    val credentialsCleared = WindowCompat.runIndependentRecoverySteps(
        listOf("activation" to clearActivation, "accessToken" to clearAccessToken),
        onStepFailure,
    )
    val stepsCompleted = WindowCompat.runIndependentRecoverySteps(cleanupSteps, onStepFailure)
    // Business data is only cleared after the cleanup steps reported success.
    val businessDataCleared = stepsCompleted &&
        WindowCompat.runIndependentRecoverySteps(listOf("businessData" to clearBusinessData), onStepFailure)
    // The binding is only dropped once everything that depends on it is gone.
    val bindingCleared = stepsCompleted && businessDataCleared && credentialsCleared &&
        WindowCompat.runIndependentRecoverySteps(listOf("binding" to clearBinding), onStepFailure)
    // Language is cleared regardless of earlier results. For example, a failed accessToken step
    // still lets business data and language be cleared but keeps the binding, and the result is
    // false.
    val languageCleared = WindowCompat.runIndependentRecoverySteps(listOf("language" to clearLanguage), onStepFailure)
    return credentialsCleared && stepsCompleted && businessDataCleared && bindingCleared && languageCleared
}

/**
 * Calls report until it succeeds, allowing up to three retries after 200, 600 and 1,200 ms. Every
 * failure goes to onFailure, and an error that WindowCompat.shouldRetry rejects ends the round at
 * once.
 */
internal suspend fun runBackendHostReportRound(
    report: suspend () -> Unit,
    onFailure: (Exception) -> Unit,
    sleep: suspend (Long) -> Unit,
) {
    var attempt = 0
    while (true) {
        try {
            report()
            return
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine stops instead of the cancellation
            // being counted as a report failure.
            throw error
        } catch (error: Exception) {
            onFailure(error)
            if (!WindowCompat.shouldRetry(error)) return
            // With four straight failures, onFailure runs four times and sleeps of 200, 600 and
            // 1,200 ms happen; the fourth failure makes attempt 4, which returns.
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

/**
 * Runs the recovery steps, skipping any that start after isCurrent turns false and reporting
 * failures only while still current; returns the result of runIndependentRecoverySteps.
 */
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
            // The flag is only set when recovery finished and the scope is still current, so a
            // throwing recoverRuntime leaves push and masterData doing nothing. These flags gate
            // later steps only if the steps run in list order.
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

/**
 * Saves the fetched assignment only when it is a bound, non-local record with a positive id for
 * expectedShopId and exactly expectedSn. Otherwise it throws IllegalStateException and saves
 * nothing, and a non-positive expectedShopId or blank expectedSn always fails.
 */
internal suspend fun submitDevicePurposeAssignment(
    expectedShopId: Long,
    expectedSn: String,
    fetchAssignedDevice: suspend () -> DeviceRemoteInfo,
    saveAssignedDevice: suspend (DeviceRemoteInfo) -> Unit,
): DeviceRemoteInfo {
    val current = fetchAssignedDevice()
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

/**
 * Default wait, 30 seconds, for this device to see itself as master.
 */
internal const val MASTER_SWITCH_LOCAL_CONFIRMATION_TIMEOUT_MS = 30_000L

/**
 * Polls every 100 ms until the local fence equals expected and the local master reports ready,
 * about 300 polls with the default timeout. On timeout it throws SocketTimeoutException naming the
 * last fence read.
 */
internal suspend fun awaitLocalMasterSwitch(
    expected: SyncLeaderFenceToken,
    readLocalFence: () -> SyncLeaderFenceToken?,
    isLocalMasterReady: () -> Boolean,
    timeoutMs: Long = MASTER_SWITCH_LOCAL_CONFIRMATION_TIMEOUT_MS,
) {
    var current: SyncLeaderFenceToken? = null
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
 * Waits until this device holds the expected fence and is ready as master and every peer has
 * answered with that same fence, and requires this to hold for minSuccessRounds consecutive
 * rounds.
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
    // Requires positive timing values and distinct, non-blank peer SNs; an empty peer list is
    // allowed, and then only the local side is checked.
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
                while (confirmedRounds < minSuccessRounds) {
                    local = readLocalFence()
                    for (peerSn in pending) {
                        // A peer with a request still running is not asked again; inFlight is
                        // cleared in finally whatever the outcome.
                        if (!inFlight.add(peerSn)) continue
                        launch {
                            try {
                                val response = confirmPeer(peerSn, expectedProfile)
                                observed[peerSn] = response
                                // A peer leaves pending only when it answers with exactly the
                                // expected fence, and it is not asked again after that; other
                                // answers and errors keep it pending for the next round.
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
                    // Any round that is not converged resets the count. With minSuccessRounds 3
                    // and retryIntervalMs 500, success needs three converged checks separated by
                    // two waits, about 1,000 ms.
                    confirmedRounds = if (converged) confirmedRounds + 1 else 0L
                    if (confirmedRounds < minSuccessRounds) {
                        // The wait is cut to the time left before the deadline.
                        delay(minOf(retryIntervalMs, (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0L)))
                    }
                }
            }
        }
    } catch (error: Exception) {
        // A timeout (TimeoutCancellationException is an Exception) or any other failure is logged
        // with the pending, in-flight and observed state, then with each peer's last error, before
        // being rethrown.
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

/**
 * Reports unbinds to the backend in batches and confirms each reported batch locally.
 */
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
    // Rows already marked reported are left out. Non-local rows go in chunks of 100, then each
    // local row alone; e.g. 250 non-local and 2 local rows give batches of 100, 100, 50, 1 and 1.
    val batches = pending.filterNot { it.getBooleanValue("isLocal") }.chunked(100) +
        pending.filter { it.getBooleanValue("isLocal") }.map { listOf(it) }
    var failed = false
    for (batch in batches) {
        val claimed = claimBatches(batch)
        // claimBatches may hand back fewer rows or none; an empty claim is skipped.
        if (claimed.isEmpty()) continue
        // After a failure, local-only rows wait for the next round.
        if (failed && claimed.any { it.getBooleanValue("isLocal") }) continue
        // The route is re-resolved for each batch, and when it becomes null the whole upload
        // stops.
        val route = refreshRoute() ?: return
        try {
            val sns = claimed.map { it.getString("sn") }.distinct()
            // SNs are deduplicated, and a blank or missing one throws IllegalArgumentException,
            // which schedules recovery just like a failed report.
            require(sns.all { !it.isNullOrBlank() })
            reportBackendBatch(route, sns.requireNoNulls())
            // Local confirmation happens only after the backend accepted the batch; if it throws,
            // the batch is sent to recovery too.
            confirmLocalRows(claimed)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            scheduleRecovery(claimed, error)
            // A failure does not stop later non-local batches.
            failed = true
        }
    }
}

/**
 * Decodes a handoff session. The previous and next confirmations must each yield a master
 * (IllegalStateException otherwise), with different leader SNs and a strictly greater next epoch,
 * and the id must be non-blank.
 */
internal fun decode(
    body: org.json.JSONObject,
    shopId: Long,
): MasterSwitchHandoffSession {
    val previous = checkNotNull(MasterSwitchConfirmation.decode(body.getJSONObject("previous"), shopId).master)
    val next = checkNotNull(MasterSwitchConfirmation.decode(body.getJSONObject("next"), shopId).master)
    require(previous.leaderSn != next.leaderSn && next.epoch > previous.epoch)
    val id = body.getString("id")
    require(id.isNotBlank())
    return MasterSwitchHandoffSession(id, previous, next)
}
