/*
 * Runs one of two shop-scoped reads, chosen by kind, against the core Room database. It returns
 * the rows only after ShopDataScope.requireUnchanged confirms the token still matches. Any other
 * kind returns the current time in milliseconds through withUnchanged.
 */
package com.selvero.xyxpos.core.data.shop

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderSettlementConfig

/**
 * Shop-scoped actions bound to a [ShopDataScopeToken]; [kind] selects which action [invoke] runs.
 * Kinds constructed here: 19 (scan configs) and 23 (settlement config), both from
 * ShopRuntimeConfigManager. The other kinds the first commit merged here stand in
 * ShopDataScopeTaskSpareBranches (pending/).
 */
class ShopDataScopeTask(
    @JvmField val token: ShopDataScopeToken,
    @JvmField val kind: Int
) : () -> Any? {

    override fun invoke(): Any? = when (kind) {
        19 -> {
            val dao = CoreDatabaseManager.getDatabase().shopScanConfigDao()
            val all = dao.getAll(token.shopId)
            // The check follows the read, so scan configs read during a shop switch are dropped by
            // the exception.
            ShopDataScope.requireUnchanged(token)
            all.toList()
        }
        23 -> {
            val database = CoreDatabaseManager.getDatabase()
            val shopId = token.shopId
            val additionalFees = database.shopAdditionalFeeDao().getAll(shopId)
            val eraseConfigs = database.shopEraseConfigDao().getAll(shopId)
            // Pay channels are read without a shop id, unlike the other tables here.
            val payChannels = database.payChannelDao().getAll()
            val shopPayChannels = database.shopPayChannelDao().getAll(shopId)
            val serviceFees = database.shopServiceFeeDao().getAll(shopId)
            val taxFees = database.shopTaxFeeDao().getAll(shopId)
            // A missing shop row or a null productTax counts as false.
            val productTax = database.shopInfoDao().getById(shopId)?.productTax == true
            val config = OrderSettlementConfig(
                additionalFees,
                eraseConfigs,
                payChannels,
                shopPayChannels,
                serviceFees,
                taxFees,
                productTax
            )
            // One check covers all seven reads, so a shop switch during any of them throws and the
            // config is never returned.
            ShopDataScope.requireUnchanged(token)
            config
        }
        else -> ShopDataScope.withUnchanged(token) { System.currentTimeMillis() }
    }
}
