package com.selvero.xyxpos.core.data.handover

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The handover data revisions per shop (project code the shrinker had merged into a library
 * class). Each committed change advances the shop's sequence and the revision of its source, so
 * a handover view knows which of its figures to reload.
 */
class HandoverDataChangeLedger {
    private val mutableRevisions = MutableStateFlow<Map<Long, HandoverDataRevision>>(emptyMap())

    val revisions: StateFlow<Map<Long, HandoverDataRevision>> = mutableRevisions.asStateFlow()

    fun advanceCommittedChange(shopId: Long, source: HandoverDataChangeSource) {
        mutableRevisions.update { current ->
            val revision = current[shopId] ?: HandoverDataRevision()
            val sequence = revision.sequence + 1
            current + (shopId to when (source) {
                HandoverDataChangeSource.ORDER_PAYMENT ->
                    revision.copy(sequence = sequence, orderPaymentRevision = revision.orderPaymentRevision + 1)
                HandoverDataChangeSource.MEMBER_RECHARGE ->
                    revision.copy(sequence = sequence, memberRechargeRevision = revision.memberRechargeRevision + 1)
                HandoverDataChangeSource.SHIFT_SNAPSHOT ->
                    revision.copy(sequence = sequence, shiftSnapshotRevision = revision.shiftSnapshotRevision + 1)
            })
        }
    }
}
