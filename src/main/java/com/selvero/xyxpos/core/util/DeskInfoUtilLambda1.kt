package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotVersion
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * The body OrderUtilLambda4 (kind 3) runs inside one shop transaction. Kind 0 applies one merged
 * group of remote desk-status mutations: each record is written as the record DAO writes synced
 * records (a soft-deleted id stays deleted), then every desk named by the mutations or the forced
 * statuses takes its status, unless the desk already holds a snapshot of the same authority at
 * this sequence or later. The applied desk and record count goes into [count].
 */
class DeskInfoUtilLambda1(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
    val sixth: Any?,
    val kind: Int,
) : () -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (kind) {
        0 -> {
            val token = first as ShopDataScopeToken
            val forcedStatuses = second as Map<Long, DeskStatusEnum>
            val mutations = third as List<DeskInfoUtil.RemoteDeskStatusMutation>
            val version = fourth as TableStatusSnapshotVersion
            val database = fifth as CoreRoomDatabase
            val count = sixth as Ref.IntRef
            val shopId = ShopDataScope.requireUnchanged(token)
            require(version.authority.shopId == shopId) { "TABLE_STATUS_SNAPSHOT_SHOP_MISMATCH" }
            val keyValues = database.coreKeyValueDao()
            fun key(deskId: Long) = "desk_status_snapshot:$shopId:desk:$deskId"
            // Same rule as the goods status snapshots: within one authority an equal or newer
            // stored sequence means this snapshot is already applied; another authority replaces it.
            fun accepted(deskId: Long): Boolean {
                val stored = keyValues.getByKey(key(deskId))?.value?.let(::JSONObject) ?: return false
                return stored.getLong("shopId") == version.authority.shopId &&
                    stored.getString("leaderSn") == version.authority.leaderSn &&
                    stored.getLong("epoch") == version.authority.epoch &&
                    stored.getString("leaseId") == version.authority.leaseId &&
                    stored.getLong("sequence") >= version.sequence
            }
            val targets = LinkedHashMap<Long, DeskStatusEnum>()
            for (mutation in mutations) {
                val record = mutation.record
                if (record.deskId?.let(::accepted) == true) continue
                database.deskRecordDao().insertAll(listOf(record))
                count.element++
                targets.putAll(mutation.statusByDeskId)
            }
            targets.putAll(forcedStatuses)
            for ((deskId, status) in targets) {
                if (accepted(deskId)) continue
                val desk = database.deskInfoDao().getById(deskId, shopId) ?: continue
                if (desk.useStatus != status.remoteValue) {
                    database.deskInfoDao().update(desk.copy(useStatus = status.remoteValue))
                }
                keyValues.insertOrReplace(
                    CoreKeyValueEntity(
                        key(deskId),
                        JSONObject()
                            .put("shopId", version.authority.shopId)
                            .put("leaderSn", version.authority.leaderSn)
                            .put("epoch", version.authority.epoch)
                            .put("leaseId", version.authority.leaseId)
                            .put("sequence", version.sequence)
                            .toString(),
                    ),
                )
                count.element++
            }
            count.element
        }
        else -> Unit
    }
}
