/*
 * Runs business-time queries either locally or through the submit hook, depending on which side
 * holds order authority for the shop. Both entry points check the shop scope token before and
 * after each suspending step, so a shop switch during a call fails instead of mixing data. send
 * needs remote authority and a non-null submit, and accepts only a reply whose shopId matches the
 * token. executeCaptured needs local authority, dispatches on the operation field and returns JSON
 * tagged with shopId.
 */
package com.selvero.xyxpos.core.data.businesstime

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import org.json.JSONArray
import org.json.JSONObject

/**
 * 营业时间命令：本地权威时在本机执行查询，远程权威时经 [submit] 转发。
 */
internal object BusinessTimeCommands {
    /**
     * 远程权威下经 [submit] 转发命令，并校验返回结果属于当前门店。
     */
    internal suspend fun send(
        commandJson: JSONObject,
        token: ShopDataScopeToken,
    ): JSONObject {
        ShopDataScope.requireUnchanged(token)
        // Throws IllegalStateException unless authority is remote; the local case is handled by
        // executeCaptured.
        check(OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.REMOTE_AUTHORITY)
        // An unset hook surfaces as IllegalArgumentException with MASTER_UNAVAILABLE, not as a
        // null result.
        val result = submit?.invoke(commandJson, token)
            ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
        // Re-checked because the shop scope may change while the submit call is suspended.
        ShopDataScope.requireUnchanged(token)
        // A reply for another shop throws IllegalArgumentException; a reply without shopId throws
        // JSONException from getLong.
        require(result.getLong("shopId") == token.shopId)
        return result
    }

    /**
     * 在本地权威下执行 CURRENT / DETAIL / HISTORY 查询命令，执行前后都校验门店作用域与权威模式。
     */
    internal suspend fun executeCaptured(
        command: JSONObject,
        token: ShopDataScopeToken,
    ): JSONObject {
        ShopDataScope.requireUnchanged(token)
        check(
            OrderSyncBridge.resolveOrderMutationAuthority(token) ==
                OrderMutationAuthorityMode.LOCAL_AUTHORITY,
        ) { "MASTER_UNAVAILABLE" }
        val result = JSONObject().put("shopId", token.shopId)
        // A missing operation key throws JSONException; an unknown value reaches error() below.
        when (command.getString("operation")) {
            "CURRENT" -> {
                // With no current record, raw is JSON null rather than an absent key.
                val record = ShopBusinessTimeRepository.loadCurrentRecord(token)
                result.put(
                    "raw",
                    if (record == null) {
                        JSONObject.NULL
                    } else {
                        ShopDataScope.requireUnchanged(token)
                        // Reads this shop's cached raw string; the scope checks around the read
                        // catch a shop switch between loading the record and reading its cache.
                        val raw = CoreDatabaseManager.database.coreKeyValueDao()
                            .getByKey(ShopBusinessTimeRepository.cacheKeyForShop(token.shopId))
                            ?.value
                        ShopDataScope.requireUnchanged(token)
                        // A record that exists without a cached value fails here with
                        // IllegalArgumentException.
                        requireNotNull(raw)
                    },
                )
            }
            "DETAIL" -> {
                result.put(
                    "detail",
                    encodeDetail(
                        ShopBusinessTimeRepository.loadDetailByBusinessDate(
                            token,
                            command.getString("date"),
                        ),
                    ),
                )
            }
            "HISTORY" -> {
                val page = ShopBusinessTimeRepository.loadHistoryPage(
                    token,
                    command.getInt("page"),
                )
                // Each page entry is cast to the snapshot type, so any other element type throws
                // ClassCastException.
                result.put(
                    "details",
                    JSONArray(page.details.map { encodeDetail(it as ShopBusinessTimeDetailSnapshot) }),
                ).put("hasMore", page.hasMore)
            }
            else -> error("BUSINESS_TIME_OPERATION_INVALID")
        }
        // Scope and authority are checked again after the queries because either may change while
        // they suspend, and a change discards the built result.
        ShopDataScope.requireUnchanged(token)
        check(
            OrderSyncBridge.resolveOrderMutationAuthority(token) ==
                OrderMutationAuthorityMode.LOCAL_AUTHORITY,
        ) { "MASTER_UNAVAILABLE" }
        return result
    }

    /**
     * The shop id is written under the key deptId, not shopId.
     */
    private fun encodeDetail(value: ShopBusinessTimeDetailSnapshot): JSONObject = JSONObject()
        .put("id", value.id)
        .put("recordId", value.recordId)
        .put("deptId", value.shopId)
        .put("businessDate", value.businessDate)
        .put("startTime", value.startTime)
        .put("endTime", value.endTime)

    /**
     * Transport hook used only by send; while it is null, send throws MASTER_UNAVAILABLE.
     */
    var submit: (suspend (JSONObject, ShopDataScopeToken) -> JSONObject)? = null
}
