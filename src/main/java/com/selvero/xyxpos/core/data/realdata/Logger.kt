package com.selvero.xyxpos.core.data.realdata

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork

/**
 * The master-data repository (project code the shrinker had merged into xLog's Logger.Builder):
 * [Builder.tag] is the backend's [RealDataApiService], [Builder.printer] the caller's origin check,
 * run with the shop scope check before and after every step of a run.
 */
class Logger private constructor() {
    class Builder(
        val tag: Any? = CoreNetwork.createService(RealDataApiService::class.java, CoreNetwork.defaultConfig.defaultBaseUrl),
        val printer: () -> Unit,
    ) {
        /** Throws unless [token] is still the bound shop scope and the caller's origin still holds. */
        fun validateScope(token: ShopDataScopeToken) {
            ShopDataScope.requireUnchanged(token)
            printer()
        }

        companion object {
            /**
             * Drops the stored payload of [task] for the current shop, so the next refresh of it
             * counts as a change even when the backend answers the same body ([reason] is logged).
             */
            @JvmStatic
            fun invalidateTaskSnapshot(task: RealDataSyncTask, reason: String) {
                val shopId = ShopDataScope.currentShopIdOrNull() ?: return
                CoreDatabaseManager.getDatabase().coreKeyValueDao()
                    .deleteByKey("${task.storageKeyForShop(shopId)}.raw")
                CoreLogger.i("RealDataSyncService", "real data snapshot invalidated task=$task reason=$reason")
            }
        }
    }
}
