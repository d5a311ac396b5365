/*
 * Spreads member profile changes to registered listeners. receive parses a JSON notice, checks
 * that it belongs to the token's shop and has a positive memberId, confirms the shop scope is
 * unchanged, drops the cached profile, and then calls notifyLocal. notifyLocal launches one
 * coroutine per listener in a shared supervisor scope. Each coroutine re-checks the token binding
 * before and after its listener runs, and a failure is logged without touching the other
 * listeners.
 */
package com.selvero.xyxpos.core.data.member

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** 会员资料变更同步。 */
object MemberDataChangeSync {

    /**
     * SupervisorJob keeps one failed listener coroutine from cancelling its siblings, and
     * Dispatchers.IO runs the listeners off the caller's thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("MemberDataChangeSync"))
    /**
     * Iteration in notifyLocal walks a snapshot of the set, so the set may change while a
     * notification is going out.
     */
    private val listeners =
        CopyOnWriteArraySet<(token: ShopDataScopeToken, memberId: Long) -> Unit>()

    /** 向已登记的 listener 发布会员资料变更；每个 listener 在调用前后都核实 token 仍有效。 */
    internal fun notifyLocal(memberId: Long, token: ShopDataScopeToken) {
        require(memberId > 0L) { "会员资料通知缺少会员 ID" }
        listeners.forEach { listener ->
            try {
                scope.launch {
                    try {
                        coroutineContext.ensureActive()
                        ShopDataScope.requirePublishedBinding(token)
                        // A listener removed between launch and this point is skipped.
                        if (listener in listeners) {
                            listener(token, memberId)
                            coroutineContext.ensureActive()
                            ShopDataScope.requirePublishedBinding(token)
                        }
                    } catch (error: CancellationException) {
                        // Cancellation is logged and rethrown so the coroutine still ends as
                        // cancelled instead of being swallowed by the Exception branch below.
                        CoreLogger.e(
                            "MemberDataChange",
                            "会员页面通知本轮结束 token=$token memberId=$memberId listener=${listener::class.java.name}",
                            error
                        )
                        throw error
                    } catch (error: Exception) {
                        CoreLogger.e(
                            "MemberDataChange",
                            "会员页面通知失败 token=$token memberId=$memberId listener=${listener::class.java.name}",
                            error
                        )
                    }
                }
            } catch (error: Exception) {
                // If launching for one listener fails, it is logged and the loop goes on with the
                // remaining listeners.
                CoreLogger.e(
                    "MemberDataChange",
                    "会员页面通知登记失败 token=$token memberId=$memberId listener=${listener::class.java.name}",
                    error
                )
            }
        }
    }

    /** 解析会员资料通知；为空、门店不匹配或缺少会员 ID 时抛异常。 */
    internal suspend fun receive(json: String, token: ShopDataScopeToken) {
            val root = requireNotNull(JSON.parseObject(json)) { "会员资料通知为空" }
            // getLongValue yields 0 for a missing key, so a notice without shopId only passes when
            // token.shopId is also 0, and one without memberId fails the check below.
            require(root.getLongValue("shopId") == token.shopId) { "会员资料通知门店不匹配" }
            val memberId = root.getLongValue("memberId")
            require(memberId > 0) { "会员资料通知缺少会员 ID" }
            // This runs before any side effect, so if it throws, nothing is invalidated or
            // notified.
            ShopDataScope.requireUnchanged(token)
            MemberRemoteRepository.invalidateProfile(token, memberId)
            notifyLocal(memberId, token)
    }
}
