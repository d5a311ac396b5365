package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfig
import com.selvero.xyxpos.core.diningqueue.DiningQueueReceiptShopInfo
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.ordersystem.advertisement.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

// The queue page's ticket print step, which the shrinker had merged into the Compose runtime's
// RecompositionRunnerCoroutine.

/**
 * 打印排队小票并展示结果提示。
 */
internal suspend fun printDiningQueueTicket(
    shopToken: ShopDataScopeToken,
    activity: DiningQueueActivity,
    ticket: DiningQueueTicket,
    receiptConfig: DiningQueueConfig,
    shopInfo: DiningQueueReceiptShopInfo,
    submitTicket: suspend (DiningQueueTicket, ShopDataScopeToken, DiningQueueReceiptShopInfo, DiningQueueConfig) -> Boolean
) {
    try {
        val accepted = withContext(Dispatchers.IO) {
            submitTicket(ticket, shopToken, shopInfo, receiptConfig)
        }
        // false means the ticket was not queued; the notice is shown only while the activity
        // still matches this shop token.
        if (!accepted && activity.isCurrent(shopToken)) {
            CoreProminentNoticeManager.showError(activity.getString(R.string.core_common_print_job_not_queued))
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        CoreLogger.e(
            tag = "DiningQueue",
            message = "排队小票提交失败 token=$shopToken ticket=$ticket",
            throwable = e
        )
        if (activity.isCurrent(shopToken)) {
            CoreProminentNoticeManager.showError(activity.getString(R.string.core_common_print_job_not_queued))
        }
    }
}
