package com.selvero.xyxpos.core.data.handover

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * 交班数据变更账本：每个店铺一个变更序号，以及每种来源各自的修订号。
 * (The first commit kept this ledger inside androidx.core.view.MenuHostHelper.)
 */
class MenuHostHelper {
    private val revisions = MutableStateFlow<Map<Long, HandoverDataRevision>>(emptyMap())

    /** Current revisions by shop id; a shop with no committed change has no entry. */
    @JvmField
    val mMenuProviders: StateFlow<Map<Long, HandoverDataRevision>> = revisions

    /** Records one committed change of [source] in shop [shopId]: the sequence and that source's revision go up by one. */
    fun advanceCommittedChange(shopId: Long, source: HandoverDataChangeSource) {
        revisions.update { current ->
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
