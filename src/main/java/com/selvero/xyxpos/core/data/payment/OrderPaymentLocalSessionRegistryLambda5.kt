/*
 * Reads the latest snapshot for a captured key and returns it only if it is in the phase classId
 * selects: COMMITTING for 0, ACQUIRED for anything else, and null otherwise. The class itself
 * never calls requireScope before reading.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalSessionRegistry.SessionKey
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal class OrderPaymentLocalSessionRegistryLambda5(
    private val builder: OrderPaymentLocalSessionRegistry,
    private val database: CoreRoomDatabase,
    private val token: ShopDataScopeToken,
    private val key: SessionKey,
    private val classId: Int
) : Function0<Any?> {
    override fun invoke(): Any? = when (classId) {
        0 -> {
            builder.loadLatest(database, token, key)?.takeIf { it.phase == OrderPaymentLocalSessionPhase.COMMITTING }
        }
        else -> {
            builder.loadLatest(database, token, key)?.takeIf { it.phase == OrderPaymentLocalSessionPhase.ACQUIRED }
        }
    }
}
