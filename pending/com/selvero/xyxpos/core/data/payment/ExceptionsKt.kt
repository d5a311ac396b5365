/*
 * Runs a payment-creation action and, if it throws, runs the failed-creation cleanup on the IO
 * dispatcher before rethrowing the original error. A cleanup failure is attached to that error as
 * suppressed and logged, so it never replaces it.
 */
@file:JvmName("ExceptionsKt")

package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody

public suspend fun executePaymentCreationWithSessionCleanup(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    orderId: Long,
    sessionId: String,
    sourceSn: String,
    builder: MultipartBody.Builder,
    execute: suspend () -> Any?,
): Any? {
    try {
        return execute()
    } catch (error: Throwable) {
        try {
            // NonCancellable lets the cleanup finish even when the caught error is the caller's
            // own cancellation.
            withContext(NonCancellable + Dispatchers.IO) {
                builder.cleanupFailedPaymentCreation(
                    database = database,
                    token = token,
                    paymentId = orderId,
                    failure = error,
                    sessionId = sessionId,
                    sourceSn = sourceSn,
                )
            }
        } catch (cleanupError: Throwable) {
            // Throwable.addSuppressed rejects self-suppression with IllegalArgumentException, so
            // the same instance is skipped.
            if (cleanupError !== error) {
                error.addSuppressed(cleanupError)
            }
            CoreLogger.e(
                "PaymentCreationSession",
                "创建失败后的租约收尾异常 token=$token orderId=$orderId sessionId=$sessionId sourceSn=$sourceSn",
                cleanupError,
            )
        }
        // The original error is rethrown whether or not the cleanup succeeded.
        throw error
    }
}
