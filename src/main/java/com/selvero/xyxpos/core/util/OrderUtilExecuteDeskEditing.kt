package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.DeskOpeningCommand
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.PreparedLocalMutation
import com.selvero.xyxpos.core.data.order.Toaster
import com.selvero.xyxpos.core.data.order.deskOpeningMutation
import com.selvero.xyxpos.core.data.order.runSerialized
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * The master opens a desk locally for [command] as one confirmed local mutation in [database]
 * (the desk to USING, its record and open-table process, the command's receipt), as the desk
 * cleaning command does. [validate] runs before the rows are read and again once they are
 * prepared. A busy or missing desk throws DeskOpeningRejectedException; a replay of a committed
 * command returns the record it first created.
 */
internal fun OrderUtil.executeDeskEditing(
    command: DeskOpeningCommand,
    shopToken: ShopDataScopeToken,
    database: CoreRoomDatabase,
    validate: () -> Unit,
): DeskRecordEntity {
    command.requireValid()
    require(command.shopId == shopToken.shopId)
    val deskRepository = LocalTableOrderRepository({ database })
    // The open time sorts after every record this desk still holds.
    val openTime = Toaster.nextLocalMutationTime(
        System.currentTimeMillis(),
        database.deskRecordDao().getActiveRecordsByDeskId(command.deskId, shopToken.shopId),
    )
    val prepare = deskRepository.deskOpeningMutation(
        {
            validate()
            ShopDataScope.requirePublishedBinding(shopToken)
        },
        shopToken,
        command,
        shopToken.shopId,
        command.deskId,
        openTime,
    )
    return ConfirmedLocalMutation.runSerialized(database, shopToken, true, false, {}, false) { token, rows ->
        @Suppress("UNCHECKED_CAST")
        prepare(token, rows) as PreparedLocalMutation<DeskRecordEntity>
    }
}
