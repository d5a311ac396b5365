package com.selvero.xyxpos.ordersystem.activation

import android.content.Context
import com.selvero.xyxpos.ad.bean.`AdFileConfig$$ExternalSyntheticOutline0`
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.PosApplication
import com.selvero.xyxpos.ordersystem.realdata.ManualStoreConfigurationSync
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

/**
 * 独立广告初始化使用的协程作用域（SupervisorJob + IO 调度器）。
 */
object IndependentAdvertisementInitialization {
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings; IO suits blocking work.
     */
    @JvmField
    val scope: CoroutineScope = `AdFileConfig$$ExternalSyntheticOutline0`.m(
        "IndependentAdvertisementInitialization",
        SupervisorJob() + Dispatchers.IO,
    )

    /**
     * Once the ad home is open, the standalone ad screen starts its LAN sync runtime and asks its
     * master for the latest ad data of the shop of [token]; a failure is only logged, the cached
     * playlist stays.
     */
    suspend fun initialize(context: Context, token: ShopDataScopeToken) {
        try {
            ShopDataScope.requireUnchanged(token)
            OrderSyncTaskService.loadRuntimeSnapshot(context)
            // The activation's cleanup stopped the presence, replay and sweep loops; they start again.
            (context.applicationContext as PosApplication).initOrderSyncTaskService()
            // The startup refresh (an ad display's ad settings, from the backend) was blocked before activation.
            (context.applicationContext as PosApplication).recoverStartupMasterData(ManualStoreConfigurationSync.capture(coroutineContext))
            OrderSyncBridge.requestLatestAdvertisementData()
            ShopDataScope.requireUnchanged(token)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e("IndependentAdvertisementInitialization", "ad data request failed shopId=${token.shopId}", e)
        }
    }
}
