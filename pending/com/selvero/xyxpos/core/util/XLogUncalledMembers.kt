/*
 * Two shop-scoped helpers. capture checks the caller and the shop scope, then hands the database,
 * token, resolved table-status authority and two callbacks to
 * WindowInsetsControllerCompat.Impl23.capture, and returns its JSONObject.
 * releaseLocalPaymentSession takes a snapshot from the session store and releases its session
 * through the releaseSession callback. It then decides whether the stored snapshot is removed,
 * reporting failures through onFailure instead of throwing, except for cancellation.
 */
package com.selvero.xyxpos.core.util

import androidx.core.view.WindowInsetsControllerCompat
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalSessionPhase
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionReleaseNotRecordedException
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.`SyncOutboxCompactor$run$6$1`
import com.selvero.xyxpos.core.ui.dialog.BaseDialogKtExternalSyntheticLambda5
import okhttp3.MultipartBody
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Two members the first commit kept in XLog (project code merged into the logging library's class)
 * that nothing in this build calls: the desk-clean snapshot capture (its facts and authority
 * payload through BaseDialogKtExternalSyntheticLambda5 kind 1; it names WindowInsetsControllerCompat
 * .Impl23.capture and SyncOutboxCompactor$run$6$1, which nothing else tells) and the local payment
 * session release (its session store's snapshotForRelease/removeReleasedSnapshot are not written).
 * They stand here so XLog's called members can compile without them.
 */
object XLogUncalledMembers {
    @JvmStatic
    @Throws(JSONException::class)
    fun capture(
        db: CoreRoomDatabase,
        payload: JSONObject,
        receiptKey: String,
        primarySet: Set<*>?,
        secondarySet: Set<*>?,
        token: ShopDataScopeToken,
        validateExecution: () -> Unit,
    ): JSONObject {
        // validateExecution runs before any scope check here and again after the capture, so a
        // caller that becomes invalid during the capture still fails instead of receiving a
        // result.
        validateExecution()
        ShopDataScope.requirePublishedBinding(token)
        // getLong throws JSONException when shopId is missing or not numeric. A shopId that
        // differs from the token's throws IllegalArgumentException.
        require(payload.getLong("shopId") == token.shopId)
        // Capture proceeds only under LOCAL_AUTHORITY; any other mode throws IllegalStateException
        // before anything is read.
        check(OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY)
        val authority = requireNotNull(OrderSyncBridge.resolveTableStatusSnapshotAuthority(token))
        // The returned value is cast, so a non-JSONObject result throws ClassCastException before
        // the closing checks run.
        val result = WindowInsetsControllerCompat.Impl23.capture(
            db,
            token,
            authority,
            `SyncOutboxCompactor$run$6$1`(3, token, validateExecution),
            BaseDialogKtExternalSyntheticLambda5(
                db,
                receiptKey,
                payload,
                primarySet,
                secondarySet,
                authority,
                token,
                validateExecution,
                1,
            ),
        ) as JSONObject
        validateExecution()
        // Re-checked after the capture, so a binding that changed while it ran throws instead of
        // returning a result for it.
        ShopDataScope.requirePublishedBinding(token)
        return result
    }

    @JvmStatic
    suspend fun releaseLocalPaymentSession(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        sessionStore: MultipartBody.Builder,
        shopId: Long,
        orderId: Long,
        paymentId: Long?,
        discardSnapshot: Boolean,
        reason: String? = null,
        releaseSession: suspend (String) -> Boolean,
        onFailure: (Exception) -> Unit,
    ): Boolean {
        return try {
            // A null snapshot means there is nothing to release, and the method returns true at
            // once.
            val snapshot = sessionStore.snapshotForRelease(
                database,
                token,
                shopId,
                orderId,
                paymentId,
                discardSnapshot,
                reason,
            ) ?: return true
            // A consumed or discarded session is removed even when the release fails.
            val removeSnapshot = discardSnapshot || snapshot.phase == OrderPaymentLocalSessionPhase.CONSUMED
            val released = try {
                releaseSession(snapshot.sessionId)
            } catch (error: CancellationException) {
                // On cancellation, a removable snapshot is still removed. A removal failure is
                // attached as suppressed, and the cancellation is always rethrown.
                if (removeSnapshot) {
                    runCatching { sessionStore.removeReleasedSnapshot(database, token, snapshot) }
                        .exceptionOrNull()
                        ?.let { error.addSuppressed(it) }
                }
                throw error
            } catch (error: Exception) {
                // A rethrown error here is caught by the outer handler, which reports it and
                // returns false with the snapshot kept. Only a removable snapshot with another
                // error continues, as released = false.
                if (!removeSnapshot || error is OrderPaymentSessionReleaseNotRecordedException) {
                    throw error
                }
                onFailure(error)
                false
            }
            // Example: release returns false for a session that is not CONSUMED and not being
            // discarded, so false is returned and the snapshot stays for a later attempt.
            if (!released && !removeSnapshot) {
                return false
            }
            // Reached when the release succeeded or the snapshot must go anyway. The store's
            // result becomes the method's return value.
            sessionStore.removeReleasedSnapshot(database, token, snapshot)
        } catch (error: CancellationException) {
            // Cancellation is rethrown, never turned into false through onFailure.
            throw error
        } catch (error: Exception) {
            onFailure(error)
            false
        }
    }
}
