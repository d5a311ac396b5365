package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.message.BusinessMessage

/**
 * 返回保存充值可靠消息并校验其 Outbox 记录的数据库动作。
 *
 * 这个辅助函数只返回数据库动作，不执行网络调用。
 */
private fun OrderSyncTaskService.dispatchBusinessMessageTransaction(
    message: BusinessMessage,
    expectedShopToken: ShopDataScopeToken,
    traceId: String
): (CoreRoomDatabase) -> Unit = { database ->
    businessMessageManager.persistReliableMessage(database, message, expectedShopToken)
    val messageId = message.messageId
    val outbox = database.syncLedgerDao().getOutbox(messageId)
    check(outbox != null && outbox.shopId == expectedShopToken.shopId) {
        "充值消息没有实际 Outbox 记录 messageId=$messageId body=$traceId"
    }
}

/**
 * 返回保存上下架可靠消息并校验其 Outbox 记录的数据库动作。
 *
 * 这个辅助函数只返回数据库动作，不执行网络调用。
 */
private fun OrderSyncTaskService.dispatchBusinessMessageShelfTransaction(
    message: BusinessMessage,
    expectedShopToken: ShopDataScopeToken,
    traceId: String
): (CoreRoomDatabase) -> Unit = { database ->
    businessMessageManager.persistReliableMessage(database, message, expectedShopToken)
    val messageId = message.messageId
    val outbox = database.syncLedgerDao().getOutbox(messageId)
    check(outbox != null && outbox.shopId == expectedShopToken.shopId) {
        "上下架消息没有实际 Outbox 记录 messageId=$messageId body=$traceId"
    }
}
