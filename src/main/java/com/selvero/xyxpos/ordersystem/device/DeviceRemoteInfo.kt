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
 * Both sides are trimmed and compared case-sensitively. Example: " A1 " matches "A1", and a blank
 * expected value never matches, not even a blank row.
 */
internal fun String?.deviceSnMatchesExactly(rowSn: String?): Boolean =
    orEmpty().trim().let { expected ->
        expected.isNotEmpty() && rowSn.orEmpty().trim() == expected
    }

internal fun toDeviceRemoteInfo(data: JSONObject): DeviceRemoteInfo {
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

internal fun withUploadState(info: DeviceRemoteInfo): DeviceRemoteInfo = info.copy(isLocal = true)

internal fun DeviceRemoteInfo.toJsonObject(): JSONObject =
    JSONObject().apply {
        // The keys mirror those read by toDeviceRemoteInfo, including isLocal.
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

internal fun decode(
    state: DeviceTypePendingStorageSnapshot,
    token: ShopDataScopeToken,
    foreign: Set<String>,
): DeviceTypePendingDecodedQueue {
    val legacy = state.body
    val legacyFailures = state.corruptBodies
    // If the stored failure list cannot be parsed or holds non-strings, the whole raw text is kept
    // as a single failure entry, so nothing is lost.
    val failures: List<String> = try {
        val stored = requireNotNull(JSON.parseArray(legacyFailures)).toList()
        require(stored.all { it is String })
        stored.map { it as String }
    } catch (error: Exception) {
        logFailure(token, "corrupt_bodies", legacyFailures, error)
        listOf(legacyFailures)
    }

    val queue = try {
        requireNotNull(JSON.parseArray(legacy)).toList()
    } catch (error: Exception) {
        logFailure(token, "queue", legacy, error)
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
        // Rows owned by another shop, or carrying a foreign serial number, are preserved untouched
        // and never validated.
        if ((ownerShopId != null && ownerShopId != token.shopId) || (sn != null && sn in foreign)) {
            preservedForeign.add(value)
        } else {
            // Invalid rows stay in accepted so they remain queued. They are counted as failures
            // and left out of uploadRows.
            accepted.add(value)
            try {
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

internal fun JSONObject.requireValid(
    token: ShopDataScopeToken,
    expectedSn: String?,
) {
    // A missing or non-positive shopId fails here, because positiveId returns null.
    require(get("shopId").positiveId() == token.shopId)
    require(get("deviceId").positiveId() != null)
    val sn = get("sn") as? String
    val sourceSn = expectedSn ?: get("sourceSn") as? String
    // expectedSn, when given, replaces the row's sourceSn. The comparison ignores case, while both
    // values must be non-blank.
    require(!sn.isNullOrBlank() && !sourceSn.isNullOrBlank() && sourceSn.equals(sn, ignoreCase = true))
    require((get("requestId") as? String).isNullOrBlank().not())
    require(BackendDeviceType.fromValue(get("targetType") as? String) != null)
}

/**
 * Accepts integral types and decimal strings. Example: "42" gives 42, while "0", "-3" and 4.0 give
 * null, as does any other type.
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
    val current = runtimeSnapshot?.takeIf { state ->
        state.roleReady && state.shopId == token.shopId && state.bindingGeneration == token.generation
    } ?: return null
    // A host reports directly and needs no master. A non-host needs the non-blank master SN. An
    // unknown role or stale runtime yields null.
    if (current.isHost == true) return DeviceBackendRoute(true, "")
    if (current.isHost == false) masterSnProvider()?.takeIf { it.isNotBlank() }?.let { return DeviceBackendRoute(false, it) }
    return null
}

internal fun List<CoreDeviceRuntimeInfo>.filterAssignedDevicesForUpload(): List<CoreDeviceRuntimeInfo> =
    filter {
        // Rows pending unbind, with no known host role, or with an unrecognised backend type are
        // not uploaded.
        !it.unbindPending &&
            it.isHost != null &&
            BackendDeviceType.fromValue(it.deviceTypeCode) != null
    }

internal fun decodeDeviceRoster(body: String?): List<CoreDeviceRuntimeInfo> {
    // A null body reads as an empty roster. getString throws JSONException when sn, name, type or
    // ip is absent.
    val rows = JSONArray(body ?: "[]")
    return buildList {
        for (i in 0 until rows.length()) {
            val item = rows.getJSONObject(i)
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

internal fun decodeDiscoveryAddressRows(
    shopId: Long,
    roster: String?,
    includeIdentity: Boolean,
): List<CoreDeviceRuntimeInfo> {
    // A non-positive shop id throws even when roster is null.
    require(shopId > 0L)
    if (roster == null) return emptyList()
    if (!includeIdentity) return decodeDeviceRoster(roster)
    val snapshot = org.json.JSONObject(roster)
    return decode(
        snapshot,
        shopId,
        snapshot.getString("leader"),
        snapshot.getLong("epoch"),
    ).devices("", emptySet())
}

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

internal fun create(
    shopId: Long,
    epoch: Long,
    leader: String,
    devices: List<CoreDeviceRuntimeInfo>,
): DeviceDirectorySnapshot {
    require(shopId > 0L && leader.isNotBlank() && epoch > 0L)
    require(devices.map { it.sn }.distinct().size == devices.size)
    require(devices.none { it.sn.isBlank() })
    // Exactly one host, and it must be the leader the snapshot is published for.
    require(
        devices.count { it.isHost == true } == 1 &&
            devices.single { it.isHost == true }.sn == leader
    )
    val records = JSONArray()
    // Sorting by sn makes the records text independent of input order. A null deviceId is written
    // as 0, which decodeRecords reads back as null. A null isHost removes the key in org.json,
    // which decodes back to null.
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

internal fun decode(
    body: org.json.JSONObject,
    shopId: Long,
    leader: String,
    epoch: Long,
): DeviceDirectorySnapshot {
    // Checks that the snapshot claims the caller's shop, leader and epoch before the records are
    // examined.
    require(
        body.getLong("shopId") == shopId &&
            body.getString("leader") == leader &&
            body.getLong("epoch") == epoch
    ) {
        "设备资料快照不属于当前店铺或主机"
    }
    val records = body.getString("records")
    val snapshot = DeviceDirectorySnapshot(shopId, epoch, leader, records)
    // The result is discarded. create runs only to throw when the records contain duplicate or
    // blank serial numbers, or do not have exactly one host equal to leader.
    create(shopId, epoch, leader, decodeRecords(records))
    // The revision of the rebuilt snapshot must equal the stored one, so records changed after the
    // revision was written are rejected.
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
 * A non-positive shopId drops every row. Backend rows carry no type, IP or host role, so those are
 * left empty.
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

internal fun mergeBackendDeviceDirectory(
    confirmed: List<CoreDeviceRuntimeInfo>?,
    local: List<CoreDeviceRuntimeInfo>,
): List<CoreDeviceRuntimeInfo> {
    // Without a backend list the local rows are returned unchanged.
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
        local.forEach { device ->
            val remote = get(device.sn)
            // Local rows the backend does not know are kept only if they are this device, freshly
            // discovered (online, no id, type or host flag), or pending unbind. The local id and
            // name win, and the backend fills in blanks.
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

internal fun List<CoreDeviceRuntimeInfo>.masterSwitchParticipants(): List<CoreDeviceRuntimeInfo> =
    filterNot {
        // Devices being unbound and devices of type "AD" take no part in a master switch.
        it.unbindPending || it.deviceTypeCode == "AD"
    }

internal fun requireMasterSwitchMembersUnchanged_identities(
    devices: List<CoreDeviceRuntimeInfo>,
): Map<String, MasterSwitchMemberIdentity> {
    // Throws IllegalStateException on an empty list, a blank serial number or a duplicate.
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
