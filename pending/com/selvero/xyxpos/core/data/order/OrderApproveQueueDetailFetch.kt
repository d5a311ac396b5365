/*
 * Fetches and saves one order's detail through OrderApproveQueueManager, with every
 * projection-digest flag off so no stored digest is restored, written or cleared.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority

private class OrderApproveQueueDetailFetch(private val database: CoreRoomDatabase, private val orderId: Long, private val pushedContent: String?, private val writeAuthority: GoodsInventoryWriteAuthority, private val requiresInventoryProjection: Boolean, private val recoverySource: BackendOrderRecoverySource?) {
    suspend fun invoke(): ConsumptionNoteDetailResponse? {
        // Goods detail is demanded only when the caller needs an inventory projection, and the
        // manager's result, null included, is returned as is.
        return OrderApproveQueueManager.fetchAndSaveOrderDetailLocked(
            database = database,
            orderId = orderId,
            pushedContent = pushedContent,
            restoreProjectionDigest = false,
            writeAuthority = writeAuthority,
            requireGoodsDetail = requiresInventoryProjection,
            shouldWriteProjectionDigest = false,
            clearStoredProjectionDigest = false,
            recoverySource = recoverySource
        )}
    }
