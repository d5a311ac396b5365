/*
 * Bundles one order and its related records into a single immutable sync message. Header fields
 * identify the sending device, send time, master data version and command, and the leader's
 * serial, epoch and lease. The body carries the order's lines, payments, taxes, processes,
 * inventory, KDS states, desk records and held order.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventorySnapshotWarnings
import com.selvero.xyxpos.core.data.order.HoldOrderEntity
import com.selvero.xyxpos.core.data.order.KdsStateSnapshot
import com.selvero.xyxpos.core.data.order.OrderMutationReceiptRecord
import com.selvero.xyxpos.core.data.order.OrderFlowConfigEntity
import com.selvero.xyxpos.core.data.order.OrderProcessPersistenceSnapshot

/**
 * Lists and the warnings map are non-null but may be empty; only the consumption JSON, flow config
 * and held order may be null. Warning keys are Triples compared by value, so equal triples share
 * one entry.
 */
data class OrderSyncEnvelope(
    val taskType: String,
    val sourceSn: String,
    val sourceDisplayName: String,
    val sentAt: String,
    val masterDataVersion: Long,
    val commandId: String,
    val leaderSn: String,
    val leaderEpoch: Long,
    val leaderLeaseId: String,
    val order: OrderSyncOrder,
    val items: List<OrderSyncItem>,
    val packageItems: List<OrderSyncPackageItem>,
    val details: List<OrderSyncDetail>,
    val payments: List<OrderSyncPayment>,
    val paymentTransactions: List<OrderSyncPaymentTransaction>,
    val taxRecords: List<OrderSyncTaxRecord>,
    val additionalRecords: List<OrderSyncAdditionalRecord>,
    val processes: List<OrderSyncProcess>,
    val processPersistence: OrderProcessPersistenceSnapshot,
    val mutationReceipts: List<OrderMutationReceiptRecord>,
    val kdsStates: List<KdsStateSnapshot>,
    val inventorySnapshots: List<GoodsInventoryEntity>,
    val inventoryConsumptionJson: String?,
    val orderFlowConfig: OrderFlowConfigEntity?,
    val heldOrder: HoldOrderEntity?,
    val closedDeskRecords: List<DeskRecordEntity>,
    val retainedVoid: Boolean,
    val incompleteInventoryWarnings: Map<Triple<String?, Long?, Long?>, GoodsInventorySnapshotWarnings>
)
