/*
 * Writes one error entry through CoreLogger that lists an outbox candidate's fields next to the
 * existing value, then returns Unit.
 */
package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.core.log.CoreLogger
import kotlin.jvm.internal.Ref

class SyncEventLedgerExternalSyntheticLambda12(
    val message: String?,
    val existing: Ref.ObjectRef<*>,
    val candidateShopId: Long,
    val candidateSourceSn: String?,
    val candidateType: String?,
    val candidateAggregateId: String?,
    val backendRequired: Boolean,
    val targetSns: ArrayList<*>?,
    val payload: String?,
    val failure: Ref.ObjectRef<*>,
) : () -> Any {
    override fun invoke(): Any {
        // The Refs are read when invoked, not when built, so values set after construction are the
        // ones logged; the failure must hold a Throwable or null.
        val existingValue = existing.element
        CoreLogger.e(
            "SyncEventLedger",
            "$message existing=$existingValue candidateShop=$candidateShopId candidateSource=$candidateSourceSn" +
                " candidateType=$candidateType candidateAggregate=$candidateAggregateId" +
                " backendRequired=$backendRequired targetSns=$targetSns payload=$payload",
            failure.element as Throwable?,
        )
        return Unit
    }
}
