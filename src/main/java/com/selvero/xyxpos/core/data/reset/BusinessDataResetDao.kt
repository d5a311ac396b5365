/*
 * Wipes one shop's business data through Room in a single transaction. The public entry point is
 * reset: it checks its arguments, then clears order tables, desk records, handover, recharge and
 * inventory rows, and selected key-value and sync rows. Each of these statements is limited by
 * shop id. Desks are reset to free rather than deleted. Last, it writes a global marker holding
 * the reset request id, then returns four of the affected-row counts.
 */
package com.selvero.xyxpos.core.data.reset

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction

/**
 * These three values go into the Query strings below, so each must stay a compile-time const val.
 * This one is the suffix of the three key_values scopes removed by deleteOperationalKeyValues.
 */
private const val BUSINESS_RESET_SESSION_KEY_SCOPE = "business_reset"
/**
 * Matched against sync_outbox.entity_type, so only this shop's reset outbox events are removed and
 * other pending outbox rows stay.
 */
private const val BUSINESS_RESET_OUTBOX_ENTITY_TYPE = "business_reset"
/**
 * Matched against sync_inbox.event_type, so only this shop's reset inbox events are removed.
 */
private const val BUSINESS_RESET_INBOX_EVENT_TYPE = "business_reset"

@Dao
internal interface BusinessDataResetDao {
    /**
     * Every single-table delete filters on shop_id, so other shops' rows survive; a shop with no
     * rows just deletes nothing.
     */
    @Query("DELETE FROM order_process_upload_tasks WHERE shop_id = :shopId")
    fun deleteOrderProcessUploadTasks(shopId: Long)

    @Query("DELETE FROM order_process_upload_boundaries WHERE shop_id = :shopId")
    fun deleteOrderProcessUploadBoundaries(shopId: Long)

    @Query("DELETE FROM order_process_order_links WHERE shop_id = :shopId")
    fun deleteOrderProcessOrderLinks(shopId: Long)

    @Query("DELETE FROM order_backend_acknowledgements WHERE shop_id = :shopId")
    fun deleteOrderBackendAcknowledgements(shopId: Long)

    @Query("DELETE FROM order_payment_transactions WHERE shop_id = :shopId")
    fun deleteOrderPaymentTransactions(shopId: Long)

    @Query("DELETE FROM order_audit_snapshots WHERE shop_id = :shopId")
    fun deleteOrderAuditSnapshots(shopId: Long)

    @Query("DELETE FROM order_approval_continuations WHERE shop_id = :shopId")
    fun deleteOrderApprovalContinuations(shopId: Long)

    @Query("DELETE FROM order_goods_items WHERE shop_id = :shopId")
    fun deleteOrderGoodsItems(shopId: Long)

    @Query("DELETE FROM order_package_items WHERE shop_id = :shopId")
    fun deleteOrderPackageItems(shopId: Long)

    @Query("DELETE FROM order_details WHERE shop_id = :shopId")
    fun deleteOrderDetails(shopId: Long)

    @Query("DELETE FROM order_payments WHERE shop_id = :shopId")
    fun deleteOrderPayments(shopId: Long)

    @Query("DELETE FROM order_tax_records WHERE shop_id = :shopId")
    fun deleteOrderTaxRecords(shopId: Long)

    @Query("DELETE FROM order_additional_records WHERE shop_id = :shopId")
    fun deleteOrderAdditionalRecords(shopId: Long)

    @Query("DELETE FROM order_processes WHERE shop_id = :shopId")
    fun deleteOrderProcesses(shopId: Long)

    @Query("DELETE FROM hold_orders WHERE shop_id = :shopId")
    fun deleteHoldOrders(shopId: Long)

    /**
     * Returns the affected row count, which reset reports as deletedOrders.
     */
    @Query("DELETE FROM orders WHERE shop_id = :shopId")
    fun deleteOrders(shopId: Long): Int

    /**
     * retail_desk_records is filtered through its desk's shop rather than a shop_id column, so
     * only records of this shop's desks are deleted.
     */
    @Query(
        """
        DELETE FROM retail_desk_records
        WHERE desk_id IN (
            SELECT id FROM retail_desks WHERE shop_id = :shopId
        )
        """,
    )
    fun deleteDeskRecords(shopId: Long): Int

    /**
     * Desks are kept but marked free, with start time cleared and remark blanked. The returned
     * count covers every desk of the shop, including desks that were already free.
     */
    @Query(
        """
        UPDATE retail_desks
        SET occupied = 0,
            started_at = NULL,
            remark = ''
        WHERE shop_id = :shopId
        """,
    )
    fun resetDeskStatuses(shopId: Long): Int

    @Query("DELETE FROM handover_records WHERE shop_id = :shopId")
    fun deleteHandoverRecords(shopId: Long)

    @Query("DELETE FROM member_recharge_records WHERE shop_id = :shopId")
    fun deleteMemberRechargeRecords(shopId: Long)

    @Query("DELETE FROM inventory_locks WHERE shop_id = :shopId")
    fun deleteInventoryLocks(shopId: Long)

    @Query("DELETE FROM inventory_team_settings WHERE shop_id = :shopId")
    fun deleteInventorySettings(shopId: Long): Int

    /**
     * Only the three holding scopes ending in the session scope are removed, for example
     * 'holding_order:business_reset'. The shop's other key_values rows are kept, and so is the
     * global marker, which has shop_id 0.
     */
    @Query(
        """
        DELETE FROM key_values
        WHERE shop_id = :shopId
          AND scope IN (
            'holding_active_session:$BUSINESS_RESET_SESSION_KEY_SCOPE',
            'holding_customer_snapshot:$BUSINESS_RESET_SESSION_KEY_SCOPE',
            'holding_order:$BUSINESS_RESET_SESSION_KEY_SCOPE'
        )
        """,
    )
    fun deleteOperationalKeyValues(shopId: Long): Int

    @Query("DELETE FROM sync_outbox WHERE entity_type = '$BUSINESS_RESET_OUTBOX_ENTITY_TYPE' AND shop_id = :shopId")
    fun deleteResetOutboxEvents(shopId: Long): Int

    @Query("DELETE FROM sync_inbox WHERE event_type = '$BUSINESS_RESET_INBOX_EVENT_TYPE' AND shop_id = :shopId")
    fun deleteResetInboxEvents(shopId: Long): Int

    // Global marker recording which reset request has been committed
    @Query(
        """
        INSERT OR REPLACE INTO key_values (shop_id, scope, `key`, value, updated_at)
        VALUES (0, 'global', :key, :value, :committedAtMillis)
        """,
    )
    /**
     * INSERT OR REPLACE lets a conflicting row be replaced instead of failing, so a repeated reset
     * rewrites the marker.
     */
    fun upsertResetKeyValue(
        committedAtMillis: Long,
        key: String,
        value: String,
    )

    /**
     * If any statement throws, Room rolls back all earlier deletes. The committed marker therefore
     * only exists when the whole wipe succeeded.
     */
    @Transaction
    @Suppress("LongParameterList")
    fun reset(
        shopId: Long,
        committedAtMillis: Long,
        resetRequestId: String,
    ): BusinessDataResetDatabaseResult {
        // Both checks throw before any statement runs, so a bad call leaves the database
        // untouched. shopId must be 1 or higher.
        require(shopId > 0) { "营业数据重置缺少有效店铺编号" }
        require(resetRequestId.isNotBlank()) { "营业数据重置缺少请求编号" }

        // Per-order child tables are cleared first, then order_processes, hold_orders and orders.
        deleteOrderProcessUploadTasks(shopId)
        deleteOrderProcessUploadBoundaries(shopId)
        deleteOrderProcessOrderLinks(shopId)
        deleteOrderBackendAcknowledgements(shopId)
        deleteOrderPaymentTransactions(shopId)
        deleteOrderAuditSnapshots(shopId)
        deleteOrderApprovalContinuations(shopId)
        deleteOrderGoodsItems(shopId)
        deleteOrderPackageItems(shopId)
        deleteOrderDetails(shopId)
        deleteOrderPayments(shopId)
        deleteOrderTaxRecords(shopId)
        deleteOrderAdditionalRecords(shopId)
        deleteOrderProcesses(shopId)
        deleteHoldOrders(shopId)
        val deletedOrders = deleteOrders(shopId)
        // Desks are never deleted in this sequence, so the subquery still finds every desk of the
        // shop.
        val deletedDeskRecords = deleteDeskRecords(shopId)
        val resetDesks = resetDeskStatuses(shopId)
        deleteHandoverRecords(shopId)
        deleteMemberRechargeRecords(shopId)
        deleteInventoryLocks(shopId)
        val deletedInventorySettings = deleteInventorySettings(shopId)
        deleteOperationalKeyValues(shopId)
        deleteResetOutboxEvents(shopId)
        deleteResetInboxEvents(shopId)
        // Written last, for example as key business_reset_committed:42 with the request id for
        // shop 42.
        upsertResetKeyValue(
            committedAtMillis = committedAtMillis,
            key = "business_reset_committed:$shopId",
            value = resetRequestId,
        )

        // Only these four counts are returned; the other deletes' row counts are not kept.
        return BusinessDataResetDatabaseResult(
            deletedOrders,
            deletedDeskRecords,
            resetDesks,
            deletedInventorySettings,
        )
    }
}
