/*
 * Runs the cash-drawer action that an authorization grant allows and tells the user how it went.
 * The suspend method sends the grant through the dispatcher on the IO dispatcher and then shows a
 * success notice. Cancellation is passed on unchanged. Any other exception is logged with the
 * shop, session and permission code, and an error notice is then shown.
 */
package com.selvero.xyxpos.core.ui.authorization

import android.content.Context
import com.selvero.xyxpos.ad.ui.requestFailureTextOrNull
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.ordersystem.advertisement.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * The authorized cash-drawer open that CoreFlowTraceLambda5 (kind 13) launches; the first commit
 * kept it in androidx.compose.runtime.RecompositionRunnerCoroutine.
 */
internal class RecompositionRunnerCoroutine {
    internal suspend fun cashDrawerAuthorization(
        shopToken: ShopDataScopeToken,
        context: Context,
        dispatcher: CoreAuthorizedActionDispatcher,
        plan: CoreActionGrant,
        sessionId: String?
    ) {
        try {
            // The dispatcher work runs off the caller's thread, and the success notice after it is
            // reached only when run returns without throwing.
            withContext(Dispatchers.IO) {
                dispatcher.run(shopToken, plan)
            }
            CoreProminentNoticeManager.showSuccess(context.getString(R.string.core_common_cash_drawer_opened))
        } catch (cancelled: CancellationException) {
            // Rethrown before the general catch, so a cancelled caller stays cancelled instead of
            // logging and showing a failure notice.
            throw cancelled
        } catch (e: Exception) {
            CoreLogger.e(
                tag = "CashDrawerAuthorization",
                message = "授权后开钱箱失败 shopId=${shopToken.shopId} sessionId=$sessionId permissionCode=pos_settings_cashDrawer",
                throwable = e
            )
            // Server failure text is preferred; the generic message is used only when none can be
            // resolved.
            val message = requestFailureTextOrNull(e)
                ?.resolve(context)
                ?: context.getString(R.string.core_common_cash_drawer_failed)
            CoreProminentNoticeManager.showError(message)
        }
    }
}
