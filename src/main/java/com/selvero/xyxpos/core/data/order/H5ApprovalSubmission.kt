/*
 * Submits one H5 approval decision for an order detail and returns its outcome. If the detail's
 * audit-request snapshot is soft-deleted, no request is sent: the stored approve status is
 * returned as already final. Otherwise the decision is posted through
 * OrderApprovalManager.apiService and the reply is interpreted by
 * OrderApprovalManager.parseH5ApprovalResponse. validateExecution runs before each step and again
 * after the network call. Non-cancellation failures are logged and then rethrown.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import okhttp3.RequestBody
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun submitH5Approval(
    validateExecution: () -> Unit,
    database: CoreRoomDatabase,
    detailId: Long,
    shopId: Long,
    requestBody: RequestBody,
    expectedShopToken: ShopDataScopeToken,
    pass: Boolean,
): OrderDetailAuditOutcome {
    validateExecution()
    // Despite its name, this holds the snapshot row itself; deleted rows are included so a
    // finished audit can be told apart from a missing one.
    val submissionId = database.orderAuditRequestSnapshotDao().getIncludingDeleted(
        id = detailId,
        shopId = shopId,
    )
    if (submissionId?.isDeleted == true) {
        val terminalStatus = OrderApprovalStatus.fromValue(
            database.orderInfoDetailDao().getById(detailId, shopId)?.approveStatus,
        )
        // A deleted snapshot whose stored status is null or not terminal throws
        // IllegalStateException instead of resubmitting.
        check(terminalStatus?.isTerminal == true) { "审核已删除，不能再次提交 detailId=$detailId shopId=$shopId" }
        return OrderDetailAuditOutcome(
            status = requireNotNull(terminalStatus),
            alreadyFinal = true,
        )
    }
    val result = try {
        validateExecution()
        // Blocks on the reactive call and reads the whole response body as text.
        val responseBody = OrderApprovalManager.apiService.auditDetail(requestBody).blockingGet().string()
        validateExecution()
        // Runs after the network wait, so the reply is parsed only if the shop scope still matches
        // the caller's token.
        ShopDataScope.requireUnchanged(expectedShopToken)
        val outcome = OrderApprovalManager.parseH5ApprovalResponse(
            rawBody = responseBody,
            requestedPass = pass,
        )
        CoreLogger.i(
            tag = "OrderApproval",
            message = "H5审核接口完成 detailId=$detailId requestedPass=$pass status=${outcome.status} alreadyFinal=${outcome.alreadyFinal}",
        )
        Result.success(outcome)
    } catch (throwable: Throwable) {
        // Cancellation is rethrown untouched, so it is neither logged nor wrapped as a failure.
        if (throwable is CancellationException) {
            throw throwable
        }
        Result.failure(throwable)
    }
    result.exceptionOrNull()?.let { throwable ->
        CoreLogger.e(tag = "OrderApproval", message = "H5审核接口失败 detailId=$detailId", throwable = throwable)
    }
    // Returns the parsed outcome, or rethrows the original error after it has been logged.
    return result.getOrThrow()
}
