/*
 * Runs one backend order projection as a callable: the constructor captures every input and
 * outcome ref, and invoke checks the inventory write authority, opens a single Room transaction
 * and hands everything to the manager's locked save. Results flow back only through the refs. The
 * closed desk id is the one result that goes through a local typed ref first and reaches the
 * caller's ref after the transaction returns.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.media.CoreAdHttpDataSource
import kotlin.jvm.internal.Ref

/**
 * The apply step of a backend order projection: in one transaction it hands every captured value,
 * in the same order, to [OrderApproveQueueManager.saveBackendOrderSnapshotLocked]. The refs carry
 * the outcome back (committed, settled, desk view changed, the decision when nothing was applied,
 * the projected order, and the desk a recovery closed, which blocks the automatic table clear).
 */
class OrderSnapshotApplyLambda(
    private val projectionRevision: Int,
    private val orderId: Long,
    private val shopId: Long,
    private val goodsArray: JSONArray,
    private val packageArray: JSONArray,
    private val detailJson: JSONObject?,
    private val database: CoreRoomDatabase,
    private val remoteDeskRecord: DeskRecordEntity?,
    private val authority: GoodsInventoryWriteAuthority?,
    private val recoverySource: BackendOrderRecoverySource?,
    private val manager: OrderApproveQueueManager,
    private val flowConfig: OrderFlowConfigEntity?,
    private val defaultKdsProcess: OrderGoodsKdsProcess,
    private val expectedLocalOrder: OrderInfoEntity?,
    private val incomingStatus: OrderLifecycleStatus,
    private val orderType: OrderType,
    private val token: ShopDataScopeToken,
    private val projectionRepair: CoreAdHttpDataSource,
    private val approvalTerminalId: Long?,
    private val snapshotDigest: String,
    private val remotePayments: List<OrderPaymentEntity>,
    private val remoteDetails: List<OrderInfoDetailEntity>,
    private val returnedDetailIds: Set<Long>,
    private val projected: Ref.BooleanRef,
    private val settled: Ref.BooleanRef,
    private val deskPublished: Ref.BooleanRef,
    private val decisionRef: Ref.ObjectRef<BackendSameRevisionDecision?>,
    private val remoteOrderRef: Ref.ObjectRef<OrderInfoEntity>,
    private val closedDeskIdRef: Ref.ObjectRef<Any?>,
    private val captureKdsBaseline: Boolean,
    private val confirmsLocalMutation: Boolean,
    private val voidProjection: Boolean,
    private val stockShapeChangeAllowed: Boolean,
    private val replaceAllDetails: Boolean,
    private val deskClosureRequested: Boolean,
    private val forceReprojection: Boolean,
    private val ignoreLocalRefuse: Boolean,
) : () -> Unit {
    // Any exception from the locked save propagates out of runInTransaction after Room rolls the
    // writes back, so the caller sees the failure and no partial projection stays stored.
    override fun invoke() {
        // The projection writes under the backend write authority; without one nothing is applied.
        val writeAuthority = requireNotNull(authority) { "后台投影缺少库存写入权限 orderId=$orderId" }
        // Typed as Long? for the manager's signature, while the caller's ref is Any?; the manager
        // fills it when a recovery closes a desk.
        val closedDeskId = Ref.ObjectRef<Long?>()
        // The refs are plain objects outside the transaction, so Room's rollback does not reset
        // values written to them before a throw.
        database.runInTransaction(Runnable {
            // Arguments are positional, so this order must match the manager's parameter list
            // exactly. ArrayList(remotePayments) hands the manager a copy, so changes it makes to
            // that list do not reach the captured one.
            manager.saveBackendOrderSnapshotLocked(
                projectionRevision, orderId, shopId, goodsArray, packageArray, detailJson, database,
                remoteDeskRecord, writeAuthority, recoverySource, flowConfig, defaultKdsProcess, expectedLocalOrder,
                incomingStatus, orderType, token, projectionRepair, approvalTerminalId, snapshotDigest,
                ArrayList(remotePayments), remoteDetails, returnedDetailIds, projected, settled, deskPublished,
                decisionRef, remoteOrderRef, closedDeskId, captureKdsBaseline, confirmsLocalMutation,
                voidProjection, stockShapeChangeAllowed, replaceAllDetails, deskClosureRequested,
                forceReprojection, ignoreLocalRefuse,
            )
        })
        // Runs only after the transaction has returned, and only for a non-null id, so an earlier
        // value in closedDeskIdRef stays when no desk was closed.
        closedDeskId.element?.let { closedDeskIdRef.element = it }
    }
}
