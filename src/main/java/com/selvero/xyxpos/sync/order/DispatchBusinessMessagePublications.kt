package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializerFeature
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsStatusChangedSyncPayload
import com.selvero.xyxpos.core.data.member.MemberRechargeSyncPayload
import com.selvero.xyxpos.core.data.order.AutoTableClearCoordinator
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageDispatchResult
import java.security.MessageDigest

/**
 * Hands a pending recharge publication (`member_recharge_publication:<shop>:<id>`, written by
 * preparePublication) over to the outbox: when the row still holds this body the message is
 * persisted and the row removed, in the caller's transaction. False when nothing is pending.
 */
internal fun MemberRechargeSyncPayload.applyPublished(
    token: ShopDataScopeToken,
    database: CoreRoomDatabase,
    body: String,
    persistMessage: (CoreRoomDatabase) -> Unit,
): Boolean {
    ShopDataScope.requireUnchanged(token)
    require(shopId == token.shopId) { "充值发布门店不匹配" }
    val key = "member_recharge_publication:${token.shopId}:$id"
    val pending = database.coreKeyValueDao().getByKey(key) ?: return false
    if (pending.value != body) return false
    persistMessage(database)
    database.coreKeyValueDao().deleteByKeyAndValue(key, pending.value)
    return true
}

/**
 * Hands a pending goods-status publication (`goods_status_publication:<shop>:<trigger>`) over to
 * the outbox: when the row still holds this body the message is persisted and the row removed.
 * False when nothing is pending for it.
 */
internal fun GoodsStatusChangedSyncPayload.applyPublished(
    token: ShopDataScopeToken,
    database: CoreRoomDatabase,
    body: String,
    persistMessage: (CoreRoomDatabase) -> Unit,
): Boolean {
    ShopDataScope.requireUnchanged(token)
    require(shopId == token.shopId) { "商品状态发布门店不匹配" }
    val key = "goods_status_publication:${token.shopId}:$trigger"
    val pending = database.coreKeyValueDao().getByKey(key) ?: return false
    if (pending.value != body) return false
    persistMessage(database)
    database.coreKeyValueDao().deleteByKeyAndValue(key, pending.value)
    return true
}

/** Persists the table-clear settings message for reliable delivery in the caller's transaction. */
internal fun CoreRoomDatabase.applyTableClearSettings(message: BusinessMessage, token: ShopDataScopeToken) {
    require(message.type == BusinessMessageType.TABLE_CLEAR_SETTINGS_CHANGED && message.shopId == token.shopId)
    OrderSyncTaskService.businessMessageManager.persistReliableMessage(this, message, token)
}

/**
 * A master-data sync request handled on this device: the shop's current table-clear settings are
 * reconciled for the request's shop. No message is sent, so the result is empty.
 */
internal fun DeviceControlRequestContext.reconcileCurrentSettings(): BusinessMessageDispatchResult {
    requireCurrent()
    AutoTableClearCoordinator.reconcileCurrentSettings(
        token,
        false,
        checkNotNull(OrderSyncTaskService.applicationContext) { "MASTER_UNAVAILABLE" },
    )
    requireCurrent()
    return OrderSyncTaskService.emptyBusinessMessageDispatchResult()
}

/** Message ids of approval snapshot messages. (The first commit kept this in io.reactivex.plugins.RxJavaPlugins.) */
internal object RxJavaPlugins {
    /**
     * The same type, shop, detail, terminal status and body always give the same id, so a
     * republished approval snapshot is matched to its earlier outbox row.
     */
    @OptIn(ExperimentalStdlibApi::class)
    fun approvalSnapshotMessageId(
        type: BusinessMessageType,
        shopId: Long,
        detailId: Long,
        status: String,
        body: String,
    ): String {
        val canonical = JSON.toJSONString(
            listOf(type.name, shopId, detailId, status, JSON.parseObject(body)),
            SerializerFeature.MapSortField,
            SerializerFeature.WriteMapNullValue,
        )
        val digest = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(Charsets.UTF_8))
        return "approval-${type.name.lowercase()}-$detailId-$status-" + digest.toHexString()
    }
}
