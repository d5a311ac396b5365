/*
 * Turns a step name and an exception into one error log line, for use as a (String, Exception)
 * failure callback. The two fields are read differently for each classId. token is printed as
 * isHost in the recovery case and as requestId in the reset case. bindingGeneration is printed
 * whole in the first case and only as its shopId in the second.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger

// classId 0 logs standalone recovery failures, any other value logs failures after a committed business data reset.
class RecoveryFailureLogger(
    private val bindingGeneration: ShopDataScopeToken,
    private val token: String,
    private val classId: Int
) : (String, Exception) -> Unit {
    override operator fun invoke(step: String, failure: Exception) {
        when (classId) {
            0 -> {
                // Deferred recovery exceptions are dropped with no log at all; the reset branch
                // has no such filter and logs every exception.
                if (failure !is RoleRecoveryDeferredException) {
                    CoreLogger.e(
                        "OrderSyncTaskService",
                        "\u72ec\u7acb\u6062\u590d\u5931\u8d25 step=" + step + " token=" + bindingGeneration + " isHost=" + token,
                        failure
                    )
                }
            }
            else -> {
                CoreLogger.e(
                    "BusinessDataReset",
                    "\u91cd\u7f6e\u5df2\u63d0\u4ea4\uff0c\u540e\u7eed\u5904\u7406\u5931\u8d25 shopId=" + bindingGeneration.shopId +
                        " requestId=" + token + " step=" + step,
                    failure
                )
            }
        }
    }
}
