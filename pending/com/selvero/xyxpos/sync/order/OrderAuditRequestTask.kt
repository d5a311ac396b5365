// A decompiled twin of OrderAuditRequestLambda (the audit request transaction that handleOrderAuditRequest4 runs in src/main); its
// OrderSyncTaskServiceAuditValidator and ...HandleOrderAuditRequestBody are in no file. OrderMutationCommandTask, which stood here, is in src/main.
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDetailDao_Impl
import com.selvero.xyxpos.core.data.order.OrderAuditPresentationSnapshot
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.util.ADManagerUtilLambda10
import com.selvero.xyxpos.sync.message.BusinessMessage
import kotlin.jvm.internal.Ref

/**
 * Packs the inputs of one order audit request so they can run as a single tracked unit of work.
 * runTracked builds an OrderSyncTaskServiceHandleOrderAuditRequestBody from every field except the
 * validator. It then hands that body, with the database, token and validator, to an
 * ADManagerUtilLambda10 that CoreAppUpdateBusinessWork.track receives under a label. The two
 * Ref.BooleanRef fields are shared holders, so any value set on them later is visible to whoever
 * created them.
 */
internal class OrderAuditRequestTask(
    private val database: CoreRoomDatabase,
    private val requestToken: ShopDataScopeToken,
    private val validate: OrderSyncTaskServiceAuditValidator,
    private val detailDao: OrderInfoDetailDao_Impl,
    private val detailId: Long,
    private val message: BusinessMessage,
    private val shouldRetireStaleRequest: Ref.BooleanRef,
    private val detail: OrderInfoDetailEntity,
    private val approvalSourceSn: String,
    private val json: JSONObject,
    private val presentationSnapshot: OrderAuditPresentationSnapshot,
    private val shouldPublishToQueue: Ref.BooleanRef
) {

    fun runTracked() {
        // The BooleanRef flags are passed as the holders themselves, not copied booleans. The
        // validator goes only to the lambda below.
        val transactionBody = OrderSyncTaskServiceHandleOrderAuditRequestBody(
            detailDao,
            detailId,
            requestToken,
            message,
            shouldRetireStaleRequest,
            detail,
            database,
            approvalSourceSn,
            json,
            presentationSnapshot,
            shouldPublishToQueue
        )
        // The label joins the token's string form with System.identityHashCode, which tells
        // database instances apart by identity rather than by equals.
        CoreAppUpdateBusinessWork.track(
            "shop-transaction token=" + requestToken + " database=" + System.identityHashCode(
                database
            ),
            ADManagerUtilLambda10(database, requestToken, validate, transactionBody, 1)
        )
    }
}
