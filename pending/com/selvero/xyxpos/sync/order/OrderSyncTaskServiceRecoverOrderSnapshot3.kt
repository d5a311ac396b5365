/*
 * Applies a recovered order snapshot by passing it to
 * OrderSyncTaskService.applyRemoteMasterDataOrOrder, wrapped in a COMMAND sync message.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.sync.model.SyncPayloadType

internal suspend fun recoverOrderSnapshot3(database: CoreRoomDatabase, token: ShopDataScopeToken, fence: SyncLeaderFenceToken, expectedLeaderSn: String, leaderToken: String, envelope: OrderSyncEnvelope, shopId: String, snapshotVersion: Long) {
    // The message pairs the fence's leader serial with the expected leader serial and carries the
    // envelope's masterDataVersion, and the origin tag is always order_sync.
    OrderSyncTaskService.applyRemoteMasterDataOrOrder(database, token, leaderToken, "order_sync", SyncMessage(fence.leaderSn, token.shopId, expectedLeaderSn, SyncPayload(SyncPayloadType.COMMAND, leaderToken), masterDataVersion = envelope.masterDataVersion), shopId, snapshotVersion, null, envelope = envelope)
}
