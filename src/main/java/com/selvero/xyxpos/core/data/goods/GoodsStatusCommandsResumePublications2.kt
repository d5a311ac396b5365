/*
 * Holds three independent suspend helpers. resumePublicationsForToken replays stored goods-status
 * publications for one shop from the key-value store, page by page in key order, dispatching each
 * as a GOODS_CHANGED business message while this device keeps local authority.
 * finishPaymentSessions publishes committed payment-session results one session at a time, then
 * finishes the backend-confirmed session of a given order, logging failures instead of throwing
 * them. fetchDiningQueueConfig pages through the queue groups, checks page metadata, totals and
 * uniqueness, loads the rules at the same time, and returns both with the groups sorted. Only
 * cancellation, and in the fetch any failed check, reaches the caller.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.network.requireSuccess
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.RemoteConfirmedPaymentProjectionCoordinator
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfig
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfigApi
import com.selvero.xyxpos.core.diningqueue.DiningQueueGroup
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.awaitNetworkText
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.core.util.finishBackendConfirmedPaymentSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.json.JSONObject
import java.util.concurrent.CancellationException
import com.selvero.xyxpos.core.diningqueue.decodeDiningQueueGroup
import com.selvero.xyxpos.core.diningqueue.awaitRules

suspend fun resumePublicationsForToken(token: ShopDataScopeToken?) {
    val currentToken = token ?: return
    ShopDataScope.requireUnchanged(currentToken)
    // Without local authority the replay ends silently, whereas a changed scope throws from the
    // line above.
    if (OrderSyncBridge.resolveOrderMutationAuthority(currentToken) != OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
        return
    }
    val dao = CoreDatabaseManager.getDatabase().coreKeyValueDao()
    // The trailing colon keeps shop 12 from also matching keys of shop 123.
    val prefix = "goods_status_publication:${currentToken.shopId}:"
    var afterKey = ""
    while (true) {
        // This check sits outside the per-record try, so lost authority ends the replay here,
        // while the same failure inside the loop only skips one record.
        GoodsStatusCommands.requireMaster(currentToken)
        val records = dao.getByKeyPrefixPage(64, prefix, afterKey)
        if (records.isEmpty()) break
        for (record in records) {
            try {
                GoodsStatusCommands.requireMaster(currentToken)
                // The payload is decoded only to build the business key; a record that fails to
                // decode is logged and skipped, and the raw stored value is what gets dispatched.
                val payload = GoodsInventoryMode.decode(record.value)
                ShopDataScope.withUnchanged(currentToken) { }
                OrderSyncBridge.dispatchBusinessMessage(
                    BusinessMessageType.GOODS_CHANGED,
                    record.value,
                    businessKey = "goods_status_${payload.trigger}",
                    shopId = currentToken.shopId,
                    scopeToken = currentToken
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                CoreLogger.e(
                    "GoodsStatus",
                    "上下架结果发布失败 key=${record.key} body=${record.value}",
                    error
                )
            }
        }
        // Keyset paging: the next query starts after the last key seen, so a page of 64 ending at
        // key K is followed by the records after K, and the loop stops on an empty page.
        afterKey = records.last().key
    }
}

/** 每个会话逐条隔离：一笔收尾失败不会阻塞其它会话。 */
suspend fun finishPaymentSessions(
    token: ShopDataScopeToken,
    orderId: Long?,
    database: CoreRoomDatabase
) {
    try {
        ShopDataScope.requireUnchanged(token)
        val sessions = if (orderId == null) {
            // Without an orderId every loaded session is published, with no filter by shop here;
            // with one, at most the single session for this shop and order is published.
            PayStatus.loadAll()
        } else {
            listOfNotNull(PayStatus.load(token.shopId, orderId))
        }
        sessions.forEach { session ->
            try {
                RemoteConfirmedPaymentProjectionCoordinator.publishCommittedSessionResult(session)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                CoreLogger.e(
                    "mPayment",
                    "订单终态收尾失败 shopId=${token.shopId} orderId=${session.orderId} paymentId=${session.remotePayment.id}",
                    error
                )
            }
        }
        if (orderId != null) {
            // Runs only for a specific order, after all its sessions were tried, even if
            // publishing failed.
            OrderUtil.finishBackendConfirmedPaymentSession(database, orderId, token, null)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Failures in loading, the scope check or the final step are logged and swallowed; only
        // cancellation reaches the caller.
        CoreLogger.e(
            "mPayment",
            "后台订单支付等待收尾失败 shopId=${token.shopId} orderId=$orderId",
            error
        )
    }
}

/** 分页拉取全部分组，校验总数、编号与前缀不重复后，与排队规则一起返回。 */
suspend fun fetchDiningQueueConfig(
    scope: CoroutineScope,
    api: DiningQueueConfigApi,
    token: ShopDataScopeToken
): DiningQueueConfig {
    // Rules load at the same time as the group pages and are awaited only after every group check
    // has passed.
    val rulesDeferred = scope.async { api.awaitRules(token) }
    val groups = mutableListOf<DiningQueueGroup>()
    var pageIndex = 1
    var expectedTotal: Int? = null
    while (true) {
        ShopDataScope.requireUnchanged(token)
        val body = api.groups(pageIndex, 100).awaitNetworkText()
        requireSuccess(body)
        val data = JSONObject(body).getJSONObject("data")
        val total = data.getInt("total")
        val pages = data.getInt("pages")
        // The server must echo the requested page number, and total and pages must not be
        // negative.
        require(total >= 0 && pages >= 0 && data.getInt("current") == pageIndex)
        // The total must stay the same on every page, so a list that changes during paging is
        // rejected.
        require(expectedTotal == null || expectedTotal == total)
        expectedTotal = total
        val records = data.getJSONArray("records")
        // With pages 3, pages 1 and 2 must each hold records, and no page may exceed the requested
        // size of 100.
        require(records.length() <= 100 && (pageIndex >= pages || records.length() > 0))
        for (index in 0 until records.length()) {
            groups += records.getJSONObject(index).decodeDiningQueueGroup(token.shopId)
        }
        // The old pageIndex is compared before the increment: with pages 3 the loop stops after
        // page 3, and with pages 0 it stops after the first request.
        if (pageIndex++ >= pages) break
    }
    // With total 250 the three pages must add up to exactly 250 groups.
    require(expectedTotal == null || groups.size == expectedTotal)
    require(groups.distinctBy { it.id }.size == groups.size)
    require(groups.distinctBy { it.prefix }.size == groups.size)
    val rules = rulesDeferred.await()
    // Groups are sorted by party size, then id (a group carries no display order in this build;
    // the first commit keeps references to minPeople, maxPeople and id): groupForIssue's fallback
    // reads them smallest first.
    return DiningQueueConfig(
        rules,
        groups.sortedWith(
            compareBy(DiningQueueGroup::minPeople, DiningQueueGroup::maxPeople, DiningQueueGroup::id)
        )
    ).also { ShopDataScope.requireUnchanged(token) }
}
