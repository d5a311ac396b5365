/*
 * Applies one received order replica inside an open database transaction and reports its outcome
 * through two shared BooleanRef flags. invoke checks the shop scope token and calls lanLambda,
 * then persists mutation receipts and inventory snapshots as logged sync steps and keeps whether
 * inventory changed. Order rows, tax, fees and the revision record are written only when the
 * incoming revision is not older than the stored one, and a VOID order without retainedVoid takes
 * a separate apply path. Kitchen states (unless a void-confirmed key exists), processes and inbox
 * completion follow whatever the revision, and lanLambda and the scope check run again at the end.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.base.BaseActivityLambda
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreErrorLogStore
import com.selvero.xyxpos.core.log.CoreFlowTraceRunLambda
import com.selvero.xyxpos.ordersystem.PosApplicationLambda
import com.selvero.xyxpos.sync.core.LanSyncCallbackLambda
import com.selvero.xyxpos.sync.core.LanSyncKitchenLambda
import com.selvero.xyxpos.sync.message.BusinessMessageManagerLambda
import kotlin.jvm.internal.Ref

/**
 * The caller reads committed and inventoryChanged after invoke returns, so both act as
 * out-parameters for this step.
 */
internal class LocalTableOrderReplicaPersistLambda(
    internal val orderId: Long,
    internal val token: ShopDataScopeToken,
    internal val lanLambda: LanSyncCallbackLambda,
    internal val bundle: OrderSyncBundle,
    internal val inventoryChanged: Ref.BooleanRef,
    internal val authority: GoodsInventoryWriteAuthority,
    internal val shopId: Long,
    internal val repository: LocalTableOrderRepository,
    internal val committed: Ref.BooleanRef,
    internal val inboxKey: String,
    internal val inboxId: Long,
) : () -> Unit {
    override fun invoke() {
        val orderId = this.orderId
        CoreErrorLogStore.current()?.event("replica.transaction.enter", "orderId=$orderId")
        val repository = this.repository
        // The same check is repeated as the last statement, so the scope is verified before and
        // after every write.
        ShopDataScope.requireUnchanged(token)
        lanLambda.invoke()
        val bundle = this.bundle
        val order = bundle.order
        val token = this.token
        CoreErrorLogStore.sync(
            "replica.persist_receipts",
            "count=${bundle.mutationReceipts.size}",
            CoreFlowTraceRunLambda(repository, token, shopId, bundle)
        )
        val shopId = this.shopId
        val authority = this.authority
        // The inventory step's return value becomes the flag that the caller uses to decide on a
        // cache refresh and a change notice.
        inventoryChanged.element = CoreErrorLogStore.sync(
            "replica.persist_inventory",
            "count=${bundle.inventorySnapshots.size}",
            CoreFlowTraceRunLambda(repository, shopId, bundle, authority)
        )
        // The received-revision lookup and the version record both take the serving master, so any
        // other authority ends the replica with an error.
        val master = authority as? GoodsInventoryWriteAuthority.ServingMaster
            ?: error("\u8ba2\u5355\u526f\u672c\u7f3a\u5c11\u5f53\u524d\u4e3b\u673a\u6765\u6e90 shopId=$shopId orderId=$orderId")
        // A missing revision counts as 0, and so does a missing stored one; for example, incoming
        // null against stored null gives 0 >= 0 and the order is applied.
        val revision = order.revision ?: 0
        val database = repository.database
        // This throws IllegalStateException outside a transaction, because the writes below must
        // commit or roll back together.
        check(database.inTransaction())
        // A negative revision throws IllegalArgumentException.
        require(revision >= 0)
        val receivedRevision = WindowCompat.receivedRevision(database, token, orderId, master) ?: 0
        // Only a revision at least as new as the last received one is applied.
        if (revision >= receivedRevision) {
            val transactionDatabase = repository.database
            check(transactionDatabase.inTransaction())
            ShopDataScope.requirePublishedBinding(token)
            // Removes the value stored under Trace.key for this shop and order before the new
            // state is written.
            transactionDatabase.coreKeyValueDao().deleteByKey(Trace.key(token.shopId, orderId))
            // A voided order not marked retainedVoid goes through
            // Trace.applyRemoteInCurrentTransaction instead of the row-by-row steps; both branches
            // set committed to true.
            if (order.orderStatus == "VOID" && !bundle.retainedVoid) {
                Trace.applyRemoteInCurrentTransaction(repository.database, bundle, token)
                committed.element = true
            } else {
                CoreErrorLogStore.sync(
                    "replica.persist_record_context",
                    "orderId=$orderId closed=${bundle.closedDeskRecords.size}",
                    BaseActivityLambda(repository, bundle)
                )
                CoreErrorLogStore.sync(
                    "replica.persist_order_rows",
                    "orderId=$orderId details=${bundle.details.size} goods=${bundle.items.size}",
                    LocalTableOrderRecordLambda(
                        repository,
                        token,
                        orderId,
                        bundle,
                        shopId
                    )
                )
                CoreErrorLogStore.sync(
                    "replica.persist_tax_fee",
                    "orderId=$orderId taxes=${bundle.taxRecords.size} fees=${bundle.additionalRecords.size}",
                    LocalTableOrderTaxFeeLambda(
                        repository,
                        orderId,
                        shopId,
                        bundle
                    )
                )
                CoreErrorLogStore.sync(
                    "replica.persist_flow_consumption",
                    "orderId=$orderId",
                    LocalTableOrderTaxFeeLambda(bundle, repository, orderId, shopId)
                )
                committed.element = true
            }
            // Both branches record the revision, so a later replica carrying a lower revision
            // fails the comparison above and skips these writes.
            CoreErrorLogStore.sync(
                "replica.record_version",
                "orderId=$orderId revision=$revision",
                BusinessMessageManagerLambda(
                    repository,
                    token,
                    orderId,
                    revision,
                    master
                )
            )
        }
        val keyValueDatabase = repository.database
        ShopDataScope.requireUnchanged(shopId)
        // Kitchen states are written only while no void-confirmed key exists for this shop and
        // order, and this runs even when the revision was too old to apply.
        if (keyValueDatabase.coreKeyValueDao()
                .getByKey("order_void_confirmed:$shopId:$orderId") == null
        ) {
            CoreErrorLogStore.sync(
                "replica.persist_kitchen",
                "orderId=$orderId count=${bundle.kdsStates.size}",
                LanSyncKitchenLambda(
                    repository,
                    token,
                    orderId,
                    committed,
                    bundle
                )
            )
        }
        CoreErrorLogStore.sync(
            "replica.persist_processes",
            "orderId=$orderId count=${bundle.processes.size}",
            PosApplicationLambda(repository, shopId, bundle)
        )
        // Inbox completion is the last write, so inboxKey and inboxId are marked done only if
        // every earlier step returned without throwing.
        CoreErrorLogStore.sync(
            "replica.complete_inbox",
            "orderId=$orderId inbox=$inboxKey",
            LocalTableOrderRecordLambda(repository, token, inboxKey, shopId, inboxId)
        )
        lanLambda.invoke()
        ShopDataScope.requireUnchanged(token)
    }
}
