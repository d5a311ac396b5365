/*
 * Runs one of three order actions picked by `classId`. Kind 0 hands the captured request to
 * `ConfirmedLocalMutation.submitCapturedRequest`. Kind 1 stores the payload under its plan key
 * inside a tracked shop-transaction. Any other kind sends the order held in the payload's `"body"`
 * as an order report and returns the parsed result. On a conflict it also starts backend
 * open-order recovery. The shop scope token is checked before parsing and again after the recovery
 * source is captured, so a shop switch stops the work before anything is sent.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializerFeature
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.base.FlowTraceUiLambda
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.network.CoreRequestBodyFactory
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.util.ADManagerUtilLambda10
import io.reactivex.Single
import java.util.concurrent.TimeUnit
import com.selvero.xyxpos.core.network.CollectionsKt__IterablesKt
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

class CapturedRequestAction(
    private val database: CoreRoomDatabase,
    private val payload: JSONObject,
    private val token: ShopDataScopeToken,
    private val classId: Int
) : () -> Any? {

    /**
     * With the payload first, this constructor always builds the kind-1 (save plan) action; only
     * the primary constructor lets a caller choose the kind.
     */
    constructor(
        payload: JSONObject,
        database: CoreRoomDatabase,
        token: ShopDataScopeToken
    ) : this(database, payload, token, 1)

    override fun invoke(): Any? {
        return when (this.classId) {
            0 -> {
                ConfirmedLocalMutation.submitCapturedRequest(this.payload, this.database, this.token)
                Unit
            }

            1 -> {
                val traceCallback = FlowTraceUiLambda(24)
                // Saves the plan under its key (as BaseActivityLambda0 kind 11 does).
                val requestCallback = {
                    this.database.coreKeyValueDao().insertOrReplace(
                        CoreKeyValueEntity(ConfirmedLocalMutation.planKey(this.payload), this.payload.toJSONString()),
                    )
                    Unit
                }
                // The tracking label names the token and the database's identity hash, so two
                // database instances for the same shop get different labels.
                CoreAppUpdateBusinessWork.track(
                    "shop-transaction token=${this.token} database=${System.identityHashCode(this.database)}",
                    ADManagerUtilLambda10(this.database, this.token, traceCallback, requestCallback, 1)
                )
                Unit
            }

            else -> {
                // `"body"` holds the request as a JSON string. Parsing it below yields a new
                // object, so the field removals further down never change `this.payload`.
                val order = this.payload.getString("body")
                ShopDataScope.requireUnchanged(this.token)
                val request = JSON.parseObject(order)
                val orderInfo = request.getJSONObject("orderInfo")
                // `getLongValue` yields 0 when `deptId` is absent, so such an order is rejected
                // unless the token's `shopId` is also 0.
                if (orderInfo.getLongValue("deptId") != this.token.shopId) {
                    throw IllegalArgumentException("待确认订单不属于当前店铺")
                }
                val orderId = orderInfo.getLongValue("id")
                // The source is captured before the report is sent. When it is null, a conflict
                // result triggers no recovery.
                val source = OrderReportRemoteRepository.captureConflictRecoverySource(orderId, this.token)
                ShopDataScope.requireUnchanged(this.token)
                val apiService = OrderReportRemoteRepository.apiService
                // This is the same object as `orderInfo` inside `request`, so removing fields here
                // changes what is serialized below.
                val reportOrderInfo = request.getJSONObject("orderInfo")
                // Fields the backend report must not receive
                for (field in OrderReportRequestJsonCodec.excludedReportFieldsByType.getValue(OrderInfoEntity::class.java)) {
                    reportOrderInfo.remove(field)
                }
                // Dine-in orders are reported without a take number
                if (OrderType.fromValue(reportOrderInfo.getString("orderType")) == OrderType.DINE_IN) {
                    reportOrderInfo.remove("takeNo")
                }
                // `WriteMapNullValue` keeps keys whose value is null.
                // `DisableCircularReferenceDetect` writes repeated objects out in full instead of
                // as reference paths.
                val body = JSON.toJSONString(
                    request,
                    SerializerFeature.DisableCircularReferenceDetect,
                    SerializerFeature.WriteMapNullValue
                )
                val single: Single<ResponseBody> =
                    apiService.submitOrderReport(body.toRequestBody(CoreRequestBodyFactory.JSON_MEDIA_TYPE))
                // The call fails after 10 seconds without a response. `use` closes the response
                // body once its text is read.
                val response = CollectionsKt__IterablesKt.blockingGetNetwork(single.timeout(10L, TimeUnit.SECONDS))
                    .use { it.string() }
                val result = Toaster.parse(response)
                // The result is returned whether or not recovery was requested.
                if (result.result == OrderReportSyncResult.CONFLICT && source != null) {
                    BackendOpenOrderRecoveryCoordinator.request(this.database, orderId, source)
                }
                result
            }
        }
    }
}
