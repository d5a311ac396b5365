/*
 * Replays handover reports that were finished locally but still need the backend, one shop at a
 * time. request checks that this device holds local order authority and that the backend is
 * usable, captures the origin check and staff session, and hands resumePending to a recovery task
 * keyed by the database. resumePending reads the shop's pending-report keys in pages of 64 and
 * cross-checks each one against its stored recovery record and shift row. It then either submits
 * the report or, when the record already carries acceptance, finishes it through
 * markRemoteAccepted. validate runs before each page and each entry, so cancellation, a failed
 * origin check or a failed master check stops the pass.
 */
package com.selvero.xyxpos.core.data.handover

import com.selvero.xyxpos.core.data.sync.encode
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreOnlineCapability
import com.selvero.xyxpos.core.network.CoreRequestBudget
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * 交班上报补偿：本地交班完成后，按店铺分页重放待上报的交班记录。
 */
object HandoverReportQueue {
    /**
     * The task is keyed by the database half of the pair, and its error callback ignores the
     * throwable, so failures are reported through the logging in request and resumePending
     * instead.
     */
    private val recovery = com.selvero.xyxpos.core.data.sync.CoalescingRecoveryTask<
        Pair<CoreRoomDatabase, ShiftExecutionSession>,
        >(
        CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("HandoverReportQueue")),
        { it.first },
        { _: Throwable -> },
    )

    fun request(database: CoreRoomDatabase, token: ShopDataScopeToken) {
        try {
            // Returns without scheduling anything when another authority owns order changes or the
            // backend cannot be used; the pending keys stay in storage for a later call.
            if (OrderSyncBridge.resolveOrderMutationAuthority(token)
                != OrderMutationAuthorityMode.LOCAL_AUTHORITY
                || !CoreOnlineCapability.canUseBackend()
            ) return
            // The origin check is captured before scheduling and passed into resumePending, where
            // validate runs it before each page and each entry.
            val origin = ShiftBusinessCommands.captureOrigin(token)
            val staffSession = ShiftBusinessCommands.captureStaffSession(token, origin)
            recovery.request(database to staffSession, origin) {
                resumePending(database, token, origin)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            CoreLogger.e("mHandover", "交班上报唤醒失败 token=$token，已完成本地交班不回滚", error)
        }
    }

    /**
     * Records the backend's acceptance of a handover in one transaction: the handover row is
     * linked to the server id, the stored recovery record marked accepted with it, the pending
     * report entry (while it still holds this shift) removed and the handover-pending entry set.
     * Another identity in the stored record or the handover row refuses the link.
     */
    internal fun markRemoteAccepted(
        database: CoreRoomDatabase,
        record: HandoverRecoveryRecord,
        remoteHandoverId: Long,
        token: ShopDataScopeToken,
    ): HandoverRecoveryRecord = ShopDataScope.transaction(database, token) {
        val shopId = token.shopId
        val shiftId = record.shiftId
        val dao = database.coreKeyValueDao()
        val stored = requireNotNull(CursorUtil.load(dao, shopId, shiftId))
        // Both sides are compared with the acceptance fields cleared, so an already accepted
        // stored record still matches, while any other field difference aborts the transaction.
        require(
            stored.copy(remoteAccepted = false, remoteHandoverId = null) ==
                record.copy(remoteAccepted = false, remoteHandoverId = null),
        ) { "HANDOVER_REQUEST_IDENTITY_CONFLICT" }
        val reported = stored.copy(
            remoteAccepted = true,
            remoteHandoverId = mergeRemoteHandoverId(stored.remoteHandoverId, remoteHandoverId),
        )
        val handoverDao = database.handoverRecordDao() as com.selvero.xyxpos.core.data.generated.dao.HandoverRecordDao_Impl
        val row = requireNotNull(handoverDao.getIncludingDeleted_2(stored.handoverId, shopId))
        require(
            row.empId == stored.staffId && row.beginTime == stored.beginTimeText && row.endTime == stored.endTimeText,
        ) { "HANDOVER_RECORD_IDENTITY_CONFLICT" }
        handoverDao.__insertionAdapterOfHandoverRecordEntity.insert(
            row.copy(remoteHandoverId = mergeRemoteHandoverId(row.remoteHandoverId, remoteHandoverId)),
        )
        dao.insertOrReplace(com.selvero.xyxpos.core.data.db.CoreKeyValueEntity(CursorUtil.storageKey(shopId, shiftId), CursorUtil.encode(reported)))
        dao.deleteByKeyAndValue("master_handover_report_pending:v1:$shopId:$shiftId", shiftId)
        dao.insertOrReplace(com.selvero.xyxpos.core.data.db.CoreKeyValueEntity("master_handover_pending:v1:$shopId:$shiftId", shiftId))
        reported
    }

    /**
     * Cancellation is checked first, then the captured origin, then the master role; any failure
     * throws out to the caller.
     */
    private fun validate(token: ShopDataScopeToken, context: CoroutineContext, origin: () -> Unit) {
        context.ensureActive()
        origin()
        ShiftBusinessCommands.requireMaster(token)
    }

    private suspend fun resumePending(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        origin: () -> Unit
    ) {
        coroutineScope {
            val context = currentCoroutineContext()
            validate(token, context, origin)
            if (!CoreOnlineCapability.canUseBackend()) return@coroutineScope
            val dao = database.coreKeyValueDao()
            val prefix = "master_handover_report_pending:v1:${token.shopId}:"
            var afterKey = ""
            // 按键前缀分页，每页从上一页最后一个键之后继续
            while (true) {
                validate(token, context, origin)
                if (!CoreOnlineCapability.canUseBackend()) return@coroutineScope
                // Fetches at most 64 entries whose keys start with the shop prefix and come after
                // afterKey; an empty page ends the pass.
                val page = dao.getByKeyPrefixPage(64, prefix, afterKey)
                if (page.isEmpty()) return@coroutineScope
                for (entry in page) {
                    var record: HandoverRecoveryRecord? = null
                    try {
                        validate(token, context, origin)
                        // The key must be the prefix plus its own value, e.g. key prefix+"S1" must
                        // hold "S1"; an entry whose value disagrees with its key is rejected and
                        // logged.
                        require(entry.key == "$prefix${entry.value}")
                        record = requireNotNull(CursorUtil.load(dao, token.shopId, entry.value))
                        // Reporting requires that the shift row is marked handed over with the
                        // same handoverId as the record.
                        val row = requireNotNull(PosShiftSession.loadShiftById(database, token, record.shiftId))
                        require(row.handedOver && row.handoverId == record.handoverId) {
                            "交班上报缺少本地完成事实"
                        }
                        if (!record.remoteAccepted) {
                            // Each submission runs under a 5,000 ms request budget; a Rejected
                            // result becomes an exception so it takes the same logging path.
                            val result = withContext(
                                CoreRequestBudget.deadline.asContextElement(CoreRequestBudget.endingAt(5_000L))
                            ) {
                                CurrentStationClient.submitRecordedHandover(database, record, token, context, origin)
                            }
                            when (result) {
                                is HandoverRemoteSubmitResult.Rejected -> error(result.message)
                                is HandoverRemoteSubmitResult.Accepted -> Unit
                            }
                        } else {
                            // A record already accepted remotely only needs its local bookkeeping
                            // finished, reusing its stored remote id.
                            markRemoteAccepted(database, record, requireNotNull(record.remoteHandoverId), token)
                        }
                        HandoverBusinessCommands.requestPublicationRecovery(database, token)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        CoreLogger.e("mHandover", "交班上报失败 token=$token pending=$entry record=${record?.let(CursorUtil::encode)}", error)
                        // Validation runs again after logging: if it throws, the whole pass ends;
                        // otherwise the loop moves on to the next entry.
                        validate(token, context, origin)
                    }
                }
                // Paging resumes after the last key read, so failed entries are not re-read in
                // this pass; with a page ending at prefix+"S64", the next page starts after that
                // key.
                afterKey = page.last().key
            }
        }
    }
}
