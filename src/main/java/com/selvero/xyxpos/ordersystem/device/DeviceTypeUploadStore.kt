/*
 * Keeps per-shop device-purpose records that are waiting for upload in a shared-preferences file.
 * Each shop's live rows and a separate corrupt-bodies list sit under the key that writes.mutate
 * supplies. record, read and acknowledge each run inside writes.mutate, load a snapshot through
 * confirmedSnapshot, pass it to decode with the shop's foreign SNs, and rewrite both entries
 * through persist. When a commit fails, persist keeps the snapshot it was given in
 * failedWriteBodies, so the shop's next call starts from that snapshot instead of the stored
 * preferences.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import android.content.SharedPreferences
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializerFeature
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.device.foreignSns
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * 设备用途待上传记录的本地存储，按门店隔离并清理跨店记录。
 */
internal object DeviceTypeUploadStore {
    val PREFS = CoreSyncEnvironment.preferencesName("pending_device_type_reports")
    internal val writes = CorePreferenceWrites(PREFS)
    /**
     * Keyed by shopId. It holds the snapshot a failed commit started from. confirmedSnapshot reads
     * it first, and the next successful commit for that shop removes it.
     */
    private val failedWriteBodies = ConcurrentHashMap<Long, DeviceTypePendingStorageSnapshot>()

    /** 写入一条设备用途待办，写入过程中反复校验运行期绑定。 */
    suspend fun record(
        context: Context,
        token: ShopDataScopeToken,
        sourceSn: String,
        payloadJson: String,
        validateRuntimeBinding: () -> Unit,
    ) = writes.mutate(
            context = context,
            token = token,
            purpose = "record sourceSn=$sourceSn body=$payloadJson",
            validateRuntimeBinding = validateRuntimeBinding,
        ) { preferences, key, validate ->
            val payload = JSON.parseObject(payloadJson)!!
            // The payload must pass requireValid for this token and source SN, and its sn must not
            // be one of the shop's foreign SNs. Otherwise the call throws before storage is
            // touched.
            payload.requireValid(token, sourceSn)
            val ignoredForeignSns = context.foreignSns(token.shopId)
            require(payload.getString("sn") !in ignoredForeignSns)
            val editor = preferences.edit()
            validate()
            withTimeout(10_000) {
                validate()
                // The snapshot is read after validate and inside the 10-second timeout, so a
                // snapshot kept by a failed commit for this shop wins over the stored body.
                val snapshot = confirmedSnapshot(preferences, key, token)
                val previous = decode(snapshot, token, ignoredForeignSns)
                // 同一 deviceId 的旧记录由新记录替换。
                val sameDeviceRecords = previous.batch.records.filter { record ->
                    record.getLong("deviceId") == payload.getLong("deviceId")
                }.toSet()
                // Example: stored rows for deviceId 7 and 9 plus a new payload for 7 leave the row
                // for 9 followed by the new payload.
                val retained = previous.rows.filterNot { it in sameDeviceRecords }
                // sourceSn is added after filtering, so it plays no part in matching stored rows.
                payload["sourceSn"] = sourceSn
                val updatedRows = retained + payload
                persist(
                    editor!!,
                    key,
                    token,
                    snapshot,
                    updatedRows,
                    previous.corruptBodies,
                    validate,
                    "设备用途同步保存失败"
                )
            }
        }

    /** 读取当前门店待办，并清理错发到其他门店的记录。 */
    suspend fun read(context: Context, token: ShopDataScopeToken): DeviceTypePendingBatch =
        writes.mutate(
            context = context,
            token = token,
            purpose = "read",
        ) { preferences, key, validate ->
            val ignoredForeignSns = context.foreignSns(token.shopId)
            // If no editor can be obtained, cleanup is skipped and the decoded batch is returned.
            // unresolvedCount gets one more when decode found rows to remove, because those rows
            // stay stored.
            val editor = try {
                preferences.edit()
            } catch (error: Exception) {
                // 无法准备写入时只统计未清理的跨店记录。
                validate()
                val snapshot = confirmedSnapshot(preferences, key, token)
                CoreLogger.network(
                    "DeviceTypeUpload",
                    "用途责任清理准备失败 token=$token previous=$snapshot\n${error.stackTraceToString()}"
                )
                val cleanup = decode(snapshot, token, ignoredForeignSns)
                validate()
                return@mutate cleanup.batch.copy(
                    unresolvedCount = cleanup.batch.unresolvedCount + if (cleanup.removedRows.isNotEmpty()) 1 else 0
                )
            }
            validate()
            val snapshot = confirmedSnapshot(preferences, key, token)
            val foreignQueue = decode(snapshot, token, ignoredForeignSns)
            var batch = foreignQueue.batch
            validate()
            // Storage is rewritten only when decode dropped rows. Otherwise the read leaves the
            // preferences untouched.
            if (foreignQueue.removedRows.isNotEmpty()) {
                CoreLogger.network(
                    "DeviceTypeUpload",
                    "删除跨店用途待办 token=$token removed=${JSON.toJSONString(foreignQueue.removedRows)}"
                )
                try {
                    persist(
                        editor!!,
                        key,
                        token,
                        snapshot,
                        foreignQueue.rows,
                        foreignQueue.corruptBodies,
                        validate,
                        "Check failed."
                    )
                } catch (exception: Exception) {
                    // Cancellation propagates unchanged. Any other failure is logged and counted
                    // as one more unresolved item, and the decoded batch is still returned.
                    if (exception is CancellationException) {
                        throw exception
                    }
                    validate()
                    CoreLogger.network(
                        "DeviceTypeUpload",
                        "用途责任清理失败 token=$token previous=$snapshot\n${exception.stackTraceToString()}"
                    )
                    batch = batch.copy(unresolvedCount = batch.unresolvedCount + 1)
                }
            }
            batch
        }

    /** 删除已发送的用途记录。 */
    suspend fun acknowledge(
        context: Context,
        token: ShopDataScopeToken,
        records: List<JSONObject>,
    ) {
        // Matching uses each row's JSON with fields sorted by name, so key order does not matter.
        // Every stored row equal in content to a sent record is removed.
        val sentJsonSet = records.map { JSON.toJSONString(it, SerializerFeature.MapSortField) }.toSet()
        writes.mutate(
                context = context,
                token = token,
                purpose = "acknowledge sent=${JSON.toJSONString(records)}",
            ) { preferences, key, validate ->
                val snapshot = confirmedSnapshot(preferences, key, token)
                val previous = decode(snapshot, token, context.foreignSns(token.shopId))
                val remaining = previous.rows.filterNot { JSON.toJSONString(it, SerializerFeature.MapSortField) in sentJsonSet }
                val editor = preferences.edit()
                validate()
                persist(editor, key, token, snapshot, remaining, previous.corruptBodies, validate, "Check failed.")
            }
    }

    /** 优先使用提交失败时保留的快照，否则读取本地存储。 */
    private fun confirmedSnapshot(
        preferences: SharedPreferences,
        key: String,
        token: ShopDataScopeToken,
    ): DeviceTypePendingStorageSnapshot = failedWriteBodies[token.shopId]
        ?: DeviceTypePendingStorageSnapshot(
            body = preferences.getString(key, "[]") ?: "[]",
            corruptBodies = preferences.getString("corrupt_bodies:$key", "[]") ?: "[]",
        )

    /** 提交待办；提交失败时保留上一次确认的快照。 */
    private fun persist(
        editor: SharedPreferences.Editor,
        key: String,
        token: ShopDataScopeToken,
        snapshot: DeviceTypePendingStorageSnapshot,
        rows: List<*>,
        corruptBodies: List<*>,
        validate: () -> Unit,
        failureMessage: String,
    ) {
        // Both strings are built before the try so the failure log shows exactly what was
        // attempted.
        val payload = JSON.toJSONString(rows)
        val corruptPayload = JSON.toJSONString(corruptBodies)
        try {
            editor.putString(key, payload)
            editor.putString("corrupt_bodies:$key", corruptPayload)
            // A throwing binding check here aborts before commit, leaving the stored body and
            // failedWriteBodies unchanged.
            validate()
            val committed = try {
                editor.commit()
            } catch (exception: Exception) {
                // A thrown commit and a false result both keep the pre-write snapshot, so the
                // shop's next call resumes from it.
                failedWriteBodies[token.shopId] = snapshot
                throw exception
            }
            if (!committed) {
                failedWriteBodies[token.shopId] = snapshot
                throw IllegalStateException(failureMessage)
            }
            // Only a successful commit clears the kept snapshot. The trailing validate can still
            // throw after the data is saved.
            failedWriteBodies.remove(token.shopId)
            validate()
        } catch (exception: Exception) {
            CoreLogger.network(
                "DeviceTypeUpload",
                "用途责任提交失败 key=$key payload=$payload corruptBodies=$corruptPayload\n${exception.stackTraceToString()}"
            )
            throw exception
        }
    }

}
