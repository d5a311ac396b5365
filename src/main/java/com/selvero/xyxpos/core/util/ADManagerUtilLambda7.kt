/*
 * Runs one of four database jobs chosen by classId, all keyed by the stored id. Branch 0 and the
 * fallback both export the ad plan and ad material tables. Branch 0 returns fastjson maps in a
 * name-keyed Map, while the fallback returns MasterDataTableSnapshot rows in a plan-then-material
 * list. Branch 1 runs a prepared update inside a transaction, and branch 2 reads the local goods
 * catalog.
 */
package com.selvero.xyxpos.core.util

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement
import androidx.sqlite.db.SupportSQLiteStatement
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.sync.SyncLedgerDao_Impl
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncCodec
import com.selvero.xyxpos.sync.masterdata.MasterDataTableSnapshot

class ADManagerUtilLambda7 : () -> Any? {
    @JvmField
    val classId: Int
    @JvmField
    val database: CoreRoomDatabase
    /**
     * Passed to the ad DAOs' getAll where the other classes pass a shop id, and bound as the only
     * parameter of branch 1's statement.
     */
    @JvmField
    val id: Long

    constructor(database: CoreRoomDatabase, id: Long, classId: Int) {
        this.classId = classId
        this.database = database
        this.id = id
    }

    override fun invoke(): Any? {
        when (this.classId) {
            0 -> {
                val plans = database.adPlanDao().getAll(id)
                val planRows = ArrayList<MutableMap<String?, Any?>>(plans.size)
                for (plan in plans) {
                    // Each entity is serialized to a JSON string and parsed back, giving a mutable
                    // map of its serialized fields; both lists are presized to the row count.
                    planRows.add(com.alibaba.fastjson.JSON.parseObject(
                        com.alibaba.fastjson.JSON.toJSONString(
                            plan
                        )
                    ))
                }
                val planPair = Pair("ad_plan", planRows)
                val materials = database.adMaterialDao().getAll(id)
                val materialRows = ArrayList<MutableMap<String?, Any?>>(materials.size)
                for (material in materials) {
                    materialRows.add(com.alibaba.fastjson.JSON.parseObject(
                        com.alibaba.fastjson.JSON.toJSONString(
                            material
                        )
                    ))
                }
                return mapOf(planPair, Pair("ad_material", materialRows))
            }
            1 -> {
                // Reaches into the generated DAO implementation for its database and shared
                // prepared statement, so this branch depends on that class's internal field names.
                val impl = database.syncLedgerDao() as SyncLedgerDao_Impl
                val db: RoomDatabase = impl.__db
                // Room's check that this blocking call is not made from inside a suspending
                // transaction.
                db.assertNotSuspendingTransaction()
                val sharedStatement: SharedSQLiteStatement = impl.__preparedStmtOfRecoverPreviousProcessInbox
                val statement: SupportSQLiteStatement = sharedStatement.acquire()
                statement.bindLong(1, id)
                db.beginTransaction()
                try {
                    statement.executeUpdateDelete()
                    db.setTransactionSuccessful()
                } finally {
                    // The transaction ends before the statement returns to the shared pool, and
                    // both steps run even when the update throws.
                    db.endTransaction()
                    sharedStatement.release(statement)
                }
                return Unit
            }
            2 -> {
                return MasterDataSyncCodec.readLocalGoodsCatalog(
                    database,
                    id,
                    null
                )
            }
            else -> {
                val plans = database.adPlanDao().getAll(id)
                val planRows = ArrayList<Map<String, Any?>>(plans.size)
                for (plan in plans) {
                    // Rows come from MasterDataSyncCodec.toRowMap rather than the fastjson round
                    // trip of branch 0, so changes to one export do not carry over to the other.
                    planRows.add(MasterDataSyncCodec.toRowMap(plan))
                }
                val planSnapshot = MasterDataTableSnapshot(
                    "ad_plan",
                    planRows
                )
                val materials = database.adMaterialDao().getAll(id)
                val materialRows = ArrayList<Map<String, Any?>>(materials.size)
                for (material in materials) {
                    materialRows.add(MasterDataSyncCodec.toRowMap(material))
                }
                val snapshot = MasterDataTableSnapshot(
                    "ad_material",
                    materialRows
                )
                return listOf(planSnapshot, snapshot)
            }
        }
    }
}
