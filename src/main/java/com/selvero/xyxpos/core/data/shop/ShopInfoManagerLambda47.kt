/*
 * Runs one database action chosen by classId. Kind 4 ends a transaction on the held database, and
 * any kind other than 4 or 6 does nothing. Kind 6 reads platform and shop pay channels and keeps
 * the current shop's usable channels that are not member pay. It then checks that the shop scope
 * did not change before recording which shop the payment-method cache belongs to.
 */
package com.selvero.xyxpos.core.data.shop

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.PaymentChannelCode

/**
 * Runs one database action against the given database, chosen by classId. Kinds constructed: 4
 * (CoreFlowTraceLambda1) and 6 (ShopInfoManager payment methods). The other kinds the first commit
 * merged here stand in ShopInfoManagerLambda47SpareBranches (pending/).
 */
class ShopInfoManagerLambda47(
    val database: CoreRoomDatabase,
    val classId: Int,
) : () -> Any? {
    override fun invoke(): Any {
        return when (classId) {
            4 -> return database.endTransaction()
            6 -> {
                val channelListFromDb: List<PayChannelEntity> = database.payChannelDao().getAll()
                // Channels are first narrowed to the data scope and then, below, to exactly the
                // current shop id. A channel that is in scope under another dept id is dropped.
                val scopedPayChannels = database.shopPayChannelDao().getAll().filter { channel ->
                    ShopDataScope.contains(channel.deptId)
                }
                val expectedShopId = ShopDataScope.requireCurrentShopId()
                val channelById = channelListFromDb.associateBy { channel -> channel.id }
                val shopPayChannels = scopedPayChannels
                   .filter { shopChannel ->
                       if (shopChannel.deptId != expectedShopId) return@filter false
                       // A null channelId, or an id missing from the platform list, gives a null
                       // platformChannel. isAvailablePayment and fromValue then receive null.
                       val platformChannel = shopChannel.channelId?.let { channelId ->
                            channelById[channelId]
                        }
                        shopChannel.isAvailablePayment(platformChannel) &&
                            PaymentChannelCode.fromValue(platformChannel?.code) != PaymentChannelCode.MEMBER_PAY
                    }
                // Checking after the reads keeps the cache from being tagged with a shop that was
                // switched mid-read. A switch stops the call at requireUnchanged, before the id is
                // stored.
                ShopDataScope.requireUnchanged(expectedShopId)
                ShopInfoManager.paymentMethodCacheShopId = expectedShopId
                Unit
            }
            else -> Unit
        }
    }
}
