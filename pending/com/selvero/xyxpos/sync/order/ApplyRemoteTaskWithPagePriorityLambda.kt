/*
 * Wraps one OrderSyncTaskService.applyRemoteMasterDataOrOrder call in a deferred suspend lambda
 * that returns the sync inbox entity or null.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.model.SyncMessage

/**
 * Arguments are captured as given, the eighth slot is fixed to null, and the call runs only when
 * the lambda is invoked.
 */
private fun applyRemoteMasterDataOrOrderAction(
    database: CoreRoomDatabase,
    expectedShopToken: ShopDataScopeToken,
    content: String,
    taskType: String,
    sourceMessage: SyncMessage,
    syncInboxEventId: String,
    syncInboxLeaseReceivedAtMillis: Long?,
    decodedOrderEnvelope: OrderSyncEnvelope,
): (suspend () -> com.selvero.xyxpos.core.data.generated.entity.SystemSyncInboxEntity?) = {
        OrderSyncTaskService.applyRemoteMasterDataOrOrder(
            database,
            expectedShopToken,
            content,
            taskType,
            sourceMessage,
            syncInboxEventId,
            syncInboxLeaseReceivedAtMillis,
            null,
            decodedOrderEnvelope
        )
    }
