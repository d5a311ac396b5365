/*
 * Groups one order with its related records in a single value: desk record, details, goods and
 * package items, payments and their transactions, tax and additional records, processes, mutation
 * receipts, KDS states, inventory snapshots and consumption JSON, flow config, held order and
 * closed desk records.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventorySnapshotWarnings

/**
 * Only order and items lack defaults, so a bundle can be built from those two alone; every other
 * field falls back to an empty list or map, null, false or a fresh
 * OrderProcessPersistenceSnapshot. As a data class, its equality and copy cover every field, lists
 * included.
 */
data class OrderSyncBundle(
    val order: OrderInfoEntity,
    val deskRecord: DeskRecordEntity? = null,
    val details: List<OrderInfoDetailEntity> = emptyList(),
    val items: List<OrderGoodsItemEntity>,
    val packageItems: List<OrderPackageItemEntity> = emptyList(),
    val payments: List<OrderPaymentEntity> = emptyList(),
    val paymentTransactions: List<OrderPaymentTransactionEntity> = emptyList(),
    val taxRecords: List<OrderTaxRecordEntity> = emptyList(),
    val additionalRecords: List<OrderAdditionalRecordEntity> = emptyList(),
    val processes: List<OrderProcessEntity> = emptyList(),
    val processPersistence: OrderProcessPersistenceSnapshot = OrderProcessPersistenceSnapshot(),
    val mutationReceipts: List<OrderMutationReceiptRecord> = emptyList(),
    val kdsStates: List<KdsStateSnapshot> = emptyList(),
    val inventorySnapshots: List<GoodsInventoryEntity> = emptyList(),
    val inventoryConsumptionJson: String? = null,
    val orderFlowConfig: OrderFlowConfigEntity? = null,
    val heldOrder: HoldOrderEntity? = null,
    val closedDeskRecords: List<DeskRecordEntity> = emptyList(),
    val retainedVoid: Boolean = false,
    /** Warning settings missing on the wire, keyed by (targetType, targetId, specId) as OrderSyncCodec keys them. */
    val incompleteInventoryWarnings: Map<Triple<String?, Long?, Long?>, GoodsInventorySnapshotWarnings> = emptyMap(),
)
