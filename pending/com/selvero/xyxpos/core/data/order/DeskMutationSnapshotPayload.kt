/*
 * Builds a JSON snapshot string for a desk mutation, but only while the stored key-value marker
 * still holds this entity's value; otherwise it returns null. When a JSON object of command facts
 * is supplied, it is placed under "deskCommandFacts" in a trace built with no desks or statuses.
 * Otherwise the trace carries the desk's records and, only while facts are pending, the desk's
 * current use status.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.sync.order.create
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal class DeskMutationSnapshotPayload(
    private val validateExecution: () -> Unit,
    private val database: CoreRoomDatabase,
    private val entity: CoreKeyValueEntity,
    private val jsonObject: JSONObject?,
    private val authority: TableStatusSnapshotAuthority,
    private val deskRecordId: Long?,
    private val deskId: Long,
    private val token: ShopDataScopeToken,
    private val factsPending: Boolean,
) : (Long) -> String? {
        override fun invoke(readSystemBoot: Long): String? {
            validateExecution()
            // If the marker row is missing or its value differs from the one held here, no
            // snapshot is produced and no desk data is read.
            if (database.coreKeyValueDao().getByKey(entity.key)?.value != entity.value) {
                return null
            }
            if (jsonObject != null) {
                val builder = Trace.create(emptyList(), emptyMap(), authority, System.currentTimeMillis(), readSystemBoot)
                builder["deskCommandFacts"] = jsonObject
                return builder.toJSONString()
            }
            // The named record comes first and must exist in this shop, or requireNotNull throws;
            // the desk's active records follow, and distinctBy keeps the first copy of each id, so
            // [7] plus [7, 9] gives [7, 9].
            val desks = (
                listOfNotNull(deskRecordId?.let { requireNotNull(database.deskRecordDao().getById(it, token.shopId)) }) +
                    database.deskRecordDao().getActiveRecordsByDeskId(deskId, token.shopId)
                ).distinctBy { it.id }
            // With no pending facts the status map is empty; otherwise it maps deskId to the enum
            // of its stored useStatus, and a missing desk throws.
            val deskStatuses = if (!factsPending) mapOf() else mapOf(
                deskId to DeskStatusEnum.fromValue(
                    requireNotNull(
                        database.deskInfoDao().getById(deskId, token.shopId)
                    ).useStatus
                ),
            )
            // Re-run after all reads, so its check applies again just before the trace is built
            // and returned.
            validateExecution()
            return Trace.create(desks, deskStatuses, authority, System.currentTimeMillis(), readSystemBoot).toJSONString()
        }
}
