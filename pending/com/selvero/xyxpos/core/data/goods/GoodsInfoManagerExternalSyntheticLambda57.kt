/*
 * Stores arguments for one of two operations and runs it when invoked. Kind 0 passes goods package
 * data to a database transaction and returns Unit. The other branch, reached by kind 1, returns
 * the latest local payment session snapshot for a shop and order only if it passes optional
 * filters, and null otherwise. Each public constructor fixes the kind and spreads its arguments
 * over the shared fields that invoke casts back.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalSessionPhase
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalSessionRegistry.SessionKey
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.jvm.internal.Ref
import okhttp3.MultipartBody

/**
 * For kind 1, firstId and secondId are the shop and order ids and flag is requireAcquired.
 */
class GoodsInfoManagerExternalSyntheticLambda57 private constructor(
    @JvmField val kind: Int,
    @JvmField val database: CoreRoomDatabase,
    @JvmField val token: ShopDataScopeToken,
    @JvmField val firstCapture: Any?,
    @JvmField val firstId: Long,
    @JvmField val secondCapture: Any?,
    @JvmField val secondId: Long,
    @JvmField val flag: Boolean,
    @JvmField val thirdCapture: Any?
) : () -> Any? {

    constructor(
        firstId: Long,
        secondId: Long,
        database: CoreRoomDatabase,
        entity: GoodsPackageEntity,
        token: ShopDataScopeToken,
        list: List<*>,
        intRef: Ref.IntRef,
        flag: Boolean
    ) : this(0, database, token, intRef, firstId, entity, secondId, flag, list)

    constructor(
        builder: MultipartBody.Builder,
        token: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
        commitPaymentId: Long?,
        database: CoreRoomDatabase,
        requireAcquired: Boolean,
        sessionId: String?
    ) : this(1, database, token, builder, shopId, commitPaymentId, orderId, requireAcquired, sessionId)

    override fun invoke(): Any? {
        when (this.kind) {
            0 -> {
                val intRef = this.firstCapture as Ref.IntRef
                val entity = this.secondCapture as GoodsPackageEntity
                val list = this.thirdCapture as List<*>
                database.runInTransaction(GoodsInfoManagerExternalSyntheticLambda72(this.firstId, this.secondId, this.database, entity, token, list, intRef, this.flag))
                return Unit
            }
            else -> {
                val builder = this.firstCapture as MultipartBody.Builder
                val commitPaymentId = this.secondCapture as Long?
                val sessionId = this.thirdCapture as String?
                MultipartBody.Builder.requireScope(token, this.firstId, this.secondId)
                // A given commit payment id must be at least 1, or IllegalArgumentException is
                // thrown before the read; null turns that filter off.
                if (commitPaymentId != null && commitPaymentId <= 0L) {
                    throw IllegalArgumentException("Failed requirement.")
                }
                var snapshot = builder.loadLatest(database, token, SessionKey(this.firstId, this.secondId))
                // Filter by payment id, acquired phase and session id when they are asked for
                if (snapshot != null && commitPaymentId != null && snapshot.commitPaymentId != commitPaymentId) {
                    snapshot = null
                }
                // With requireAcquired set, any phase other than ACQUIRED is rejected.
                if (snapshot != null && this.flag && snapshot.phase != OrderPaymentLocalSessionPhase.ACQUIRED) {
                    snapshot = null
                }
                // A null sessionId accepts any session: e.g. with commitPaymentId 7,
                // requireAcquired false and sessionId null, a stored snapshot with commitPaymentId
                // 7 is returned whatever its phase or session.
                return if (snapshot != null && (sessionId == null || snapshot.sessionId == sessionId)) snapshot else null
            }
        }
    }
}
