/*
 * Lets one Function2 instance serve as different callbacks by pairing three captured values with a
 * branch selector. Selector 2 stages a desk-cleaning mutation from a shop scope token and a row
 * builder. It checks that the desk's current record still matches the command, stages an emptied
 * desk and a closed record with a cancel-table process, and returns a PreparedLocalMutation. Any
 * other selector logs a failed heartbeat replica recovery. Branch 2 calls the captured checkpoint
 * before its first read and again after the mutation is built.
 */
package com.selvero.xyxpos.sync.core

import com.alibaba.fastjson.JSONArray
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.order.DeskCleaningCommand
import com.selvero.xyxpos.core.data.order.DeskCleaningRecordChangedException
import com.selvero.xyxpos.core.data.order.KdsStateStore
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderProcessType
import com.selvero.xyxpos.core.data.order.PreparedLocalMutation
import com.selvero.xyxpos.core.data.order.PreparedMutationRows
import com.selvero.xyxpos.core.data.order.prepareReceipt
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.sync.presence.DeviceHeartbeatAckPayload

/**
 * Holder of captured values shared by several lambdas; [classId] selects the body that [invoke] runs.
 * Body constructed here: 2 (LocalTableOrderRepository's desk-cleaning mutation). The other bodies the
 * first commit merged here stand in LanSyncLocatorLambdaSpareBranches (pending/).
 */
class LanSyncLocatorLambda : Function2<Any?, Any?, Any?> {
    /**
     * Picks the branch in invoke, and that branch decides how first, second and third are read.
     */
    private val classId: Int
    private val first: Any?
    private val second: Any?
    private val third: Any?

    constructor(o: Any?, o1: Any?, o2: Any?, i: Int) {
        classId = i
        first = o
        second = o1
        third = o2
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg0: Any?, arg1: Any?): Any? {
        when (classId) {
            2 -> {
                val checkpoint = first as () -> Any?
                val repository = second as LocalTableOrderRepository
                val command = third as DeskCleaningCommand
                val token = arg0 as ShopDataScopeToken
                val rows = arg1 as PreparedMutationRows
                // This first call runs before any database read; the second runs once the mutation
                // is built.
                checkpoint()
                // The desk must exist for this shop, because requireNotNull throws
                // IllegalArgumentException when the lookup returns null.
                val desk = requireNotNull(repository.deskInfoDao.getById(command.deskId, token.shopId))
                val record = repository.loadDeskRecordForCleaning(command.deskId, token)
                // Aborts when the current record differs from the one the command saw, null
                // included. For example, an expected id of 7 against a current record 8 throws,
                // and so does an expected 7 when the desk now has no record.
                if (record?.id != command.expectedRecordId) {
                    throw DeskCleaningRecordChangedException()
                }
                val requests = JSONArray()
                val emptyStatus = DeskStatusEnum.EMPTY
                // Rows are staged only when the desk is not already empty or its record is still
                // active. An empty desk with no active record adds no desk rows and no
                // publications.
                if (desk.useStatus != emptyStatus.remoteValue ||
                    record != null && record.isRuntimeActive()
                ) {
                    val now = CoreTimeManager.currentUtcDateTime()
                    val clearedDesk = desk.copy(useStatus = emptyStatus.remoteValue)
                    // Stays null when the desk has no record, so only the desk row is staged
                    // below.
                    val clearedRecord = record?.copy(
                        closeTime = now,
                        deskFlowStatus = "EMPTY",
                        updateBy = command.operatorName,
                        updateTime = now,
                    )
                    // Each put takes the new state followed by the previous one.
                    KdsStateStore.put(rows, clearedDesk, desk)
                    if (record != null && clearedRecord != null) {
                        KdsStateStore.put(rows, clearedRecord, record)
                        // The context is only needed here, to load the reason text for the
                        // cancel-table process, and its absence throws.
                        val applicationContext = CoreDatabaseManager.applicationContext
                            ?: throw IllegalStateException(
                                "CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)",
                            )
                        val reason = applicationContext.getString(R.string.core_force_reset_table)
                        KdsStateStore.prepareProcesses(
                            rows,
                            token,
                            clearedRecord,
                            listOf(
                                repository.buildOrderProcess(
                                    token,
                                    record.id,
                                    OrderProcessType.CANCEL_TABLE,
                                    "CASHIER",
                                    reason,
                                    now,
                                    operatorId = command.operatorId,
                                    operatorName = command.operatorName,
                                ),
                            ),
                            LocalTableOrderRepository.localSn(),
                        )
                    }
                    // Adds one desk publication, carrying the cleared desk and the cleared record
                    // (null when there was none).
                    requests.add(KdsStateStore.request(clearedDesk, clearedRecord, token, true))
                }
                // The receipt is prepared whether or not any desk rows were staged.
                prepareReceipt(command, rows)
                val mutation = PreparedLocalMutation(
                    rows = rows.build(),
                    requests = JSONArray(),
                    value = Unit,
                    deskPublications = requests,
                )
                checkpoint()
                return mutation
            }
            else -> {
                // Every selector other than 2 reaches this branch, which reads the captured values
                // as master, request context and heartbeat ack.
                val master = third as String
                val requestContext = first as DeviceControlRequestContext
                val ack = second as DeviceHeartbeatAckPayload
                val step = arg0 as String
                val error = arg1 as Exception
                val token = requestContext.token
                com.selvero.xyxpos.core.log.CoreLogger.e(
                    "OrderSyncTaskService",
                    "心跳副本恢复失败 step=$step master=$master token=$token ack=$ack",
                    error,
                )
            }
        }
        // Only the logging branch gets here, because branch 2 has already returned its mutation.
        return Unit
    }
}
