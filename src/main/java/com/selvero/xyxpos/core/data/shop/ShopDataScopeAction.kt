package com.selvero.xyxpos.core.data.shop

import com.selvero.xyxpos.core.data.order.`OrderCloseRemoteRepository$Api`
import com.selvero.xyxpos.core.data.order.`OrderPatchRemoteRepository$Api`
import com.selvero.xyxpos.core.network.CoreNetwork

/**
 * classId selects the action. Kinds 3 and 4 build the order close and patch APIs (the lazy
 * holders OrderCloseRemoteRepository/OrderPatchRemoteRepository); kind 19
 * (ShopRuntimeConfigManager.settlementConfig) reads the settlement revision. The other kinds the first commit merged here
 * stand in ShopDataScopeActionSpareBranches (pending/).
 */
class ShopDataScopeAction(private val classId: Int) : Function0<Any> {
    override fun invoke(): Any =
        when (classId) {
            3 -> CoreNetwork.createService(
                `OrderCloseRemoteRepository$Api`::class.java,
                CoreNetwork.defaultConfig.defaultBaseUrl,
            )
            4 -> CoreNetwork.createService(
                `OrderPatchRemoteRepository$Api`::class.java,
                CoreNetwork.defaultConfig.defaultBaseUrl,
            )
            19 -> ShopRuntimeConfigManager.SettlementRevision(
                ShopRuntimeConfigManager.masterDataRevision.get(),
                ShopRuntimeConfigManager.settlementConfigRevision.get()
            )
            else -> Unit
        }
}
