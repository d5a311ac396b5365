package com.selvero.xyxpos.sync.diningqueue

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommand
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommandResult
import com.selvero.xyxpos.core.diningqueue.DiningQueueRepositoryScope
import com.selvero.xyxpos.sync.pickup.PickupSyncLambda9

/** The master's side of a dining-queue command a peer sends (DINING_QUEUE_EXECUTE). */
internal object DiningQueueOperations {
    /**
     * Runs [command] from the device [source] in the write [scope]: the command body is
     * PickupSyncLambda9 kind 9 (receipt replay by command id, then the action).
     */
    fun execute(
        scope: DiningQueueRepositoryScope,
        token: ShopDataScopeToken,
        source: String,
        command: DiningQueueCommand,
    ): DiningQueueCommandResult =
        PickupSyncLambda9(source, command, token, 9).invoke(scope) as DiningQueueCommandResult
}
