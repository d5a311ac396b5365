/*
 * Schedules and performs the startup order-recovery sweep. startupSweep waits for the startup
 * destination frame, then hands OrderTerminalStateSweep a suspending delay. recoverOpenOrders
 * finds desk records in the token's shop that are waiting for cleaning or closed and still hold
 * INIT/PAY orders. It reloads each record and registers every matching order with
 * BackendOpenOrderRecoveryCoordinator. The source execution is checked before the query and before
 * each record, so a stale source stops the loop.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay

private suspend fun startupSweep(database: CoreRoomDatabase, source: BackendOrderRecoverySource) {
    // 启动补偿先等待首帧到达目标页面。
    CoreFirstFrameGate.awaitStartupDestinationFrame()
    // The lambda lets the sweep wait by suspending with delay instead of blocking a thread.
    OrderTerminalStateSweep.runScheduled(database, source) { delay(it) }
}

/**
 * 为待清台或已关台台位上仍处于 INIT/PAY 的在线订单登记后端补查。
 *
 * 本地单据本身就是集合，不能假设每次最多只有一张。
 */
private suspend fun recoverOpenOrders(database: CoreRoomDatabase, source: BackendOrderRecoverySource) {
    val sourceIdentity = source.identity
    val execution = source.forExecution(coroutineContext)
    execution.requireCurrent()

    val shopId = sourceIdentity.token.shopId
    // Matching records are collected into a list first, so the cursor is closed before any
    // recovery request runs.
    val records = buildList<DeskRecordEntity> {
        database.query(
            "SELECT DISTINCT r.id FROM desk_record r JOIN order_info o ON o.desk_record_id=r.id WHERE r.deptId=? AND o.dept_id=? AND o.order_status IN ('INIT','PAY') AND o.order_mode='ONLINE' AND (r.deskFlowStatus='TO_BE_CLEANED' OR r.status=0)",
            arrayOf(shopId, shopId)
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // If a row's record no longer loads for this shop, it is skipped.
                database.deskRecordDao().getById(cursor.getLong(0), shopId)?.let { add(it) }
            }
        }
    }

    for (record in records) {
        execution.requireCurrent()
        // This repeats the SQL desk condition on the reloaded entity, where status false matches
        // status=0.
        if (record.deskFlowStatus != "TO_BE_CLEANED" && record.status != false) continue
        try {
            val deskRecordId = requireNotNull(record.id)
            val openOrderIds = database.orderInfoDao()
                .getByDeskRecordId(deskRecordId, shopId)
                .filter { order ->
                    order.orderMode != "OFFLINE" &&
                        order.orderStatus in setOf("INIT", "PAY")
                }
            openOrderIds.forEach { order ->
                val orderId = requireNotNull(order.id)
                BackendOpenOrderRecoveryCoordinator.request(database, orderId, source)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Other failures are logged with the record and the source, and the loop moves on to
            // the next record.
            Toaster.logSyncFailure("BackendOrderRecovery", "开台订单补查登记失败", "record=$record source=$sourceIdentity", error)
        }
    }
}
