/*
 * Converts staff login messages and staff accounts between Kotlin objects and fastjson JSON, and
 * stores the account list for each shop. decodeRemove parses a removal body into a payload.
 * encodeSnapshot turns a session snapshot payload into a JSON string. toJsonObject and
 * toPosStaffAccount map an account each way. replace uses toJsonObject to write the sorted list to
 * shared preferences, then updates memorySnapshot while holding snapshotLock.
 */
package com.selvero.xyxpos.core.data.staff

import android.content.Context

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

object StaffLoginMessageCodec {

    @JvmField
    var clearRevision: Long = 0L

    // Last persisted account list, kept in memory together with the shop scope it belongs to.
    @Volatile
    @JvmField
    var memorySnapshot: Pair<ShopDataScopeToken, List<PosStaffAccount>>? = null

    /**
     * replace holds this lock while it writes preferences and sets memorySnapshot, so two replace
     * calls never interleave those steps.
     */
    @JvmField
    val snapshotLock = Any()

    fun decodeRemove(body: String): StaffSessionRemovePayload? {
        // A blank body and a parse failure both give null instead of throwing.
        val json = (if (body.isBlank()) null else runCatching { JSON.parseObject(body) }.getOrNull()) ?: return null
        val staffId = json.getLongValue("staffId")
        val sessionId = json.getString("sessionId").orEmpty()
        val sn = json.getString("sn").orEmpty()
        // getLongValue gives 0 for a missing staffId, so the message must carry staffId, sessionId
        // and sn. For example, {"staffId":5,"sessionId":"a"} has no sn and returns null.
        if (staffId <= 0L || sessionId.isBlank() || sn.isBlank()) return null
        // removedAtMillis and reason are optional and default to 0 and an empty string.
        return StaffSessionRemovePayload(
            staffId = staffId,
            removedAtMillis = json.getLongValue("removedAtMillis"),
            sessionId = sessionId,
            sn = sn,
            reason = json.getString("reason").orEmpty(),
        )
    }

    fun encodeSnapshot(payload: StaffSessionSnapshotPayload): String {
        val json = JSONObject().apply {
            this["requestId"] = payload.requestId
            this["masterSn"] = payload.masterSn
            this["generatedAtMillis"] = payload.generatedAtMillis
            this["removedSessionIds"] = payload.removedSessionIds
        }
        // Each session becomes one object in the "sessions" array, in the payload's order.
        json["sessions"] = JSONArray().apply {
            payload.sessions.forEach { session ->
                add(
                    JSONObject().apply {
                        this["shopId"] = session.shopId
                        this["staffId"] = session.staffId
                        this["staffName"] = session.staffName
                        this["sessionId"] = session.sessionId
                        this["sn"] = session.sn
                        this["deviceName"] = session.deviceName
                        this["startedAtMillis"] = session.startedAtMillis
                    },
                )
            }
        }
        return json.toJSONString()
    }

    fun toJsonObject(account: PosStaffAccount): JSONObject {
        return JSONObject().apply {
            this["id"] = account.id
            this["name"] = account.name
            this["avatarText"] = account.avatarText
            this["avatarUrl"] = account.avatarUrl
            this["role"] = account.role
            this["avatarStartColor"] = account.avatarStartColor
            this["avatarEndColor"] = account.avatarEndColor
            this["jobNumber"] = account.jobNumber
            this["phone"] = account.phone
            this["shortPassword"] = account.shortPassword
            this["roleId"] = account.roleId
        }
    }

    fun toPosStaffAccount(json: JSONObject): PosStaffAccount? {
        val id = json.getLongValue("id")
        val name = json.getString("name").orEmpty().trim()
        // A record is rejected if its id is missing or not positive, or if its name is blank after
        // trimming. For example, {"id":0,"name":"A"} returns null.
        if (id <= 0L || name.isBlank()) return null
        // Missing or blank fields get defaults. A blank avatarText becomes "--" and a blank
        // avatarUrl becomes null. A roleId that is missing or not above 0 becomes null, so a
        // roleId of 0 written by toJsonObject reads back as null.
        return PosStaffAccount(
            id = id,
            name = name,
            avatarText = json.getString("avatarText").orEmpty().ifBlank { "--" },
            avatarUrl = json.getString("avatarUrl").orEmpty().trim().takeIf { it.isNotBlank() },
            role = json.getString("role").orEmpty(),
            avatarStartColor = json.getLongValue("avatarStartColor"),
            avatarEndColor = json.getLongValue("avatarEndColor"),
            jobNumber = json.getString("jobNumber").orEmpty(),
            phone = json.getString("phone").orEmpty(),
            shortPassword = json.getString("shortPassword").orEmpty(),
            roleId = json.getLong("roleId")?.takeIf { it > 0L },
        )
    }

    fun replace(token: ShopDataScopeToken, accounts: List<PosStaffAccount>) {
        synchronized(snapshotLock) {
            // The list is sorted by name once, so the stored JSON and the in-memory copy have the
            // same order.
            val snapshotAccounts = accounts.sortedWith(compareBy<PosStaffAccount> { it.name })
            val json = JSONArray().apply {
                snapshotAccounts.forEach { add(toJsonObject(it)) }
            }
            // CoreDatabaseManager must have an application context first. Without one, error
            // throws IllegalStateException before anything is written or cached.
            val context = CoreDatabaseManager.applicationContext
                ?: error("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
            context.getSharedPreferences("pos_staff_account_snapshot", Context.MODE_PRIVATE)
                .edit()
                .putString("accounts_" + token.shopId, json.toJSONString())
                .apply()
            // apply writes to disk asynchronously, so memorySnapshot may be updated before the
            // write finishes.
            memorySnapshot = token to snapshotAccounts
        }
    }

    /**
     * Example: open shifts A (start 1000, id 7) and B (start 1000, id 3) and a handed-over shift C
     * (start 500). C is filtered out, and the start-time tie goes to B.
     */
    fun selectActiveStaffShift(
        staffId: Long,
        records: List<PosShiftSessionSnapshot>,
    ): PosShiftSessionSnapshot? {
        // Only open shifts of this staff with a start time count. The earliest start wins, the
        // lower shift id breaks ties, and the result is null when none match.
        return records
            .filter { !it.handedOver && it.startAtMillis > 0L && it.staffId == staffId }
            .minWithOrNull(
                compareBy<PosShiftSessionSnapshot> { it.startAtMillis }
                    .thenBy { it.shiftId },
            )
    }
}
