/*
 * Loads one page of a shop's business-day history. Under remote authority it sends a HISTORY
 * command to the master, wraps each returned item in a success envelope for the shared detail
 * parser, and takes hasMore from the reply. Otherwise it requires local authority, fetches up to
 * 20 records per page from the server, flattens and de-duplicates their details by business date,
 * and derives hasMore from the reported page count.
 */
package com.selvero.xyxpos.core.data.businesstime

import com.selvero.xyxpos.core.network.requireSuccess
import com.selvero.xyxpos.core.network.CollectionsKt__IterablesKt.blockingGetNetwork
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ShopBusinessTimeRepository.loadHistoryPage(
    token: ShopDataScopeToken,
    page: Int,
): ShopBusinessTimeHistoryPage =
    withContext(Dispatchers.IO) {
        // Pages count from 1; zero or negative pages are rejected before any call.
        require(page > 0)
        ShopDataScope.requireUnchanged(token)
        val shopId = token.shopId
        if (OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.REMOTE_AUTHORITY) {
            val response =
                BusinessTimeCommands
                    .send(
                        org.json.JSONObject()
                            .put("operation", "HISTORY")
                            .put("page", page),
                        token,
                    )
            val details = response.getJSONArray("details")
            // Items are kept in the order the master sends them; unlike the server path, they are
            // not de-duplicated.
            return@withContext (0 until details.length())
                .map { index ->
                    val item = details.getJSONObject(index)
                    // Each item's own businessDate is passed as the expected date, so the parser
                    // checks the item against itself.
                    val businessDate = item.getString("businessDate")
                    parseShopBusinessTimeHistoryDetail(
                        expectedDeptId = token.shopId,
                        raw = org.json.JSONObject()
                            .put("code", 0)
                            .put("ok", true)
                            .put("data", item)
                            .toString(),
                        expectedBusinessDate = businessDate,
                    )
                }.let { loadedPage ->
                    ShopBusinessTimeHistoryPage(
                        ArrayList(loadedPage),
                        response.getBoolean("hasMore"),
                    )
                }
        }
        ShopDataScope.requireUnchanged(token)
        // Authority is resolved again; anything other than local, including a switch to remote
        // since the first check, throws MASTER_UNAVAILABLE.
        if (OrderSyncBridge.resolveOrderMutationAuthority(token) != OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
            throw IllegalStateException("MASTER_UNAVAILABLE")
        }

        val raw =
            blockingGetNetwork(
                ShopBusinessTimeRepository.apiService.getHistory(shopId, page, 20),
            ).use { it.string() }
        val response = requireSuccess(raw)
        val data =
            checkNotNull(response.body.getJSONObject("data")) { "营业日历史缺少分页数据" }
        val records = checkNotNull(data.getJSONArray("records")) { "营业日历史缺少 records" }
        // One record can yield several details; distinctBy keeps only the first detail seen for
        // each businessDate across all records on the page.
        val details =
            (0 until records.size).flatMap { index ->
                // Each record is wrapped in a success envelope so the shared parser can read it.
                val envelope = JSONObject()
                envelope.put("code", 0)
                envelope.put("ok", true)
                envelope.put("data", records.getJSONObject(index))
                parseShopBusinessTimeResponse(
                    deptId = shopId,
                    rawBody = envelope.toJSONString(),
                ).details
            }.distinctBy { it.businessDate }
        ShopDataScope.requireUnchanged(token)
        val totalPages = requireNotNull(data.getLong("pages")) { "营业日历史缺少总页数" }
        ShopDataScope.requireUnchanged(token)
        // Authority is checked once more after parsing, so a page fetched under local authority is
        // not returned if authority has changed meanwhile.
        val tailAuthority = OrderSyncBridge.resolveOrderMutationAuthority(token)
        if (tailAuthority != OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
            throw IllegalStateException("MASTER_UNAVAILABLE")
        }
        // A negative page count is rejected; zero is allowed.
        require(totalPages >= 0L)
        // hasMore is page < totalPages: page 2 of 3 gives true, page 3 of 3 gives false, and a
        // count of 0 gives false for every page.
        ShopBusinessTimeHistoryPage(
            ArrayList(details),
            page < totalPages,
        )
    }
