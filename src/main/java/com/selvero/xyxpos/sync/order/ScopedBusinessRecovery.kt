package com.selvero.xyxpos.sync.order

import androidx.sqlite.db.SimpleSQLiteQuery
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.handover.HandoverBusinessCommands
import com.selvero.xyxpos.core.data.handover.HandoverReportQueue
import com.selvero.xyxpos.core.data.handover.ShiftCashStore
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.permission.RolePermissionCommands
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.core.data.goods.resumePublicationsForToken
import com.selvero.xyxpos.core.data.handover.HandoverShiftOpenCoordinator
import com.selvero.xyxpos.core.data.member.Trace
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One recovery step as the recovery scheduler runs it. */
typealias CollectedSyncRunStep = suspend () -> Unit

/** What one publication step left behind: [markerComplete] is false while publications stay pending. */
data class CollectedSyncRunOutcome(val markerComplete: Boolean)

/**
 * Publication steps declared once; [steps] binds the caller's token and its scope check. A step
 * whose pending marker is not complete is deferred ([RoleRecoveryDeferredException]) so the
 * recovery runs it again in a later round without reporting a failure.
 */
class ScopedBusinessRecovery(
    private val declared: List<Pair<String, suspend Call.() -> CollectedSyncRunOutcome>>,
) {
    class Call(
        val manager: BusinessPublicationManager,
        val token: ShopDataScopeToken,
        val blocked: () -> Unit,
        val deviceRole: SyncDeviceType,
    )

    fun steps(token: ShopDataScopeToken, requireCurrent: () -> Unit): List<Pair<String, CollectedSyncRunStep>> =
        declared.map { (name, body) ->
            name to suspend {
                requireCurrent()
                val deviceRole = OrderSyncTaskService.syncManager?.latestRoleDecision?.localProfile?.deviceType
                    ?: throw RoleRecoveryDeferredException()
                val outcome = Call(BusinessPublicationManager, token, requireCurrent, deviceRole).body()
                requireCurrent()
                if (!outcome.markerComplete) throw RoleRecoveryDeferredException()
            }
        }
}

/**
 * Resumes the publications each business store left pending. Only a device that can serve as
 * master publishes; any other role has nothing of its own to publish. [blocked] is the caller's
 * current-scope check; it throws once the scope has moved on.
 */
object BusinessPublicationManager {
    private suspend fun publish(
        token: ShopDataScopeToken,
        blocked: () -> Unit,
        deviceRole: SyncDeviceType,
        resume: suspend (ShopDataScopeToken) -> Unit,
    ): Boolean {
        if (!deviceRole.canServeAsMaster()) return true
        blocked()
        resume(token)
        blocked()
        return true
    }

    private fun currentToken(blocked: () -> Unit): ShopDataScopeToken {
        blocked()
        return ShopDataScope.captureToken()
    }

    /** Schedules the approval terminals (PASS/REFUSE/CANCEL) whose publication mark is missing. */
    suspend fun publishPendingCommittedSettlementStatus(
        token: ShopDataScopeToken,
        blocked: () -> Unit,
        deviceRole: SyncDeviceType,
    ): Boolean {
        if (!deviceRole.canServeAsMaster()) return true
        blocked()
        val database = CoreDatabaseManager.getDatabase()
        val pending = withContext(Dispatchers.IO) {
            database.query(
                SimpleSQLiteQuery(
                    "SELECT d.id, d.order_id FROM order_info_detail d WHERE d.dept_id = ? " +
                        "AND d.approve_status IN ('PASS','REFUSE','CANCEL') AND NOT EXISTS (SELECT 1 FROM " +
                        "core_key_value kv WHERE kv.`key` = 'approval_terminal_published:' || ? || ':' || d.id)",
                    arrayOf<Any?>(token.shopId, token.shopId),
                ),
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        add(cursor.getLong(0) to if (cursor.isNull(1)) null else cursor.getLong(1))
                    }
                }
            }
        }
        if (pending.isEmpty()) return true
        blocked()
        val source = OrderSyncBridge.captureBackendOrderRecoverySource(token)
        pending.forEach { (detailId, parentOrderId) ->
            OrderApprovalPublicationCoordinator.schedule(database, detailId, parentOrderId, token, source)
        }
        // The scheduled publications write their marks when they finish; the next round checks again.
        return false
    }

    /**
     * Hands each pending recharge publication (`member_recharge_publication:<shop>:<id>`, written
     * by preparePublication) to the business messages as MEMBER_RECHARGE_CHANGED; the dispatch
     * moves it into the outbox and removes the record. Complete once no record is left.
     */
    private suspend fun publishPendingRecharges(
        token: ShopDataScopeToken,
        blocked: () -> Unit,
        deviceRole: SyncDeviceType,
    ): Boolean {
        if (!deviceRole.canServeAsMaster()) return true
        blocked()
        val database = CoreDatabaseManager.getDatabase()
        val prefix = "member_recharge_publication:${token.shopId}:"
        val pending = withContext(Dispatchers.IO) { database.coreKeyValueDao().getByKeyPrefix(prefix) }
        for (record in pending) {
            blocked()
            val payload = Trace.decode(record.value)
            OrderSyncTaskService.dispatchBusinessMessage(
                BusinessMessageType.MEMBER_RECHARGE_CHANGED,
                record.value,
                businessKey = "member_recharge_${payload.id}",
                shopId = token.shopId,
                scopeToken = token,
                database = database,
                validateExecution = blocked,
            )
        }
        blocked()
        return withContext(Dispatchers.IO) { database.coreKeyValueDao().getByKeyPrefix(prefix).isEmpty() }
    }

    suspend fun publishPendingConfirmedRechargeCollections(blocked: () -> Unit, deviceRole: SyncDeviceType): Boolean =
        publishPendingRecharges(currentToken(blocked), blocked, deviceRole)

    suspend fun publishPendingRechargePublicationApplications(blocked: () -> Unit, deviceRole: SyncDeviceType): Boolean =
        publishPendingRecharges(currentToken(blocked), blocked, deviceRole)

    suspend fun publishCommittedProductStatus(
        token: ShopDataScopeToken,
        blocked: () -> Unit,
        deviceRole: SyncDeviceType,
    ): Boolean = publish(token, blocked, deviceRole) { withContext(Dispatchers.IO) { resumePublicationsForToken(it) } }

    suspend fun publishPendingCompletedHandovers(blocked: () -> Unit, deviceRole: SyncDeviceType): Boolean =
        publish(currentToken(blocked), blocked, deviceRole) {
            HandoverBusinessCommands.resumeConfirmed(CoreDatabaseManager.getDatabase(), it)
        }

    suspend fun publishPendingHandoverReportSnapshots(blocked: () -> Unit, deviceRole: SyncDeviceType): Boolean =
        publish(currentToken(blocked), blocked, deviceRole) {
            HandoverReportQueue.request(CoreDatabaseManager.getDatabase(), it)
        }

    /** Schedules the publication of every confirmed shift opening still pending (`shift_open_pending:v1:<shop>:<shift>`). */
    suspend fun publishPendingConfirmedShiftOpenings(blocked: () -> Unit, deviceRole: SyncDeviceType): Boolean =
        publish(currentToken(blocked), blocked, deviceRole) { token ->
            val prefix = "shift_open_pending:v1:${token.shopId}:"
            val pending = withContext(Dispatchers.IO) {
                CoreDatabaseManager.getDatabase().coreKeyValueDao().getByKeyPrefix(prefix)
            }
            if (pending.isNotEmpty()) {
                val session = HandoverShiftOpenCoordinator.captureSession(token)
                for (record in pending) {
                    blocked()
                    val shift = PosShiftSession.loadShiftById(record.key.removePrefix(prefix)) ?: continue
                    HandoverShiftOpenCoordinator.requestConfirmedPublication(shift, session)
                }
            }
        }

    suspend fun publishPendingStaffRolePermissions(blocked: () -> Unit, deviceRole: SyncDeviceType): Boolean =
        publish(currentToken(blocked), blocked, deviceRole) { RolePermissionCommands.resumePublication(it) }

    suspend fun publishPendingShopOrderFlowSettings(blocked: () -> Unit, deviceRole: SyncDeviceType): Boolean =
        publish(currentToken(blocked), blocked, deviceRole) { TableClearSettingsSync.resumePublication(it) }

    suspend fun publishPendingConfirmedShiftCashRecords(blocked: () -> Unit, deviceRole: SyncDeviceType): Boolean =
        publish(currentToken(blocked), blocked, deviceRole) { ShiftCashStore.resumePublications(it) }
}
