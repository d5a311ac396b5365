/*
 * Calls requireCurrent on the recovery source: classId 0 skips a null source, and any other value
 * throws on null.
 */
package com.selvero.xyxpos.core.data.order

private class OrderApproveQueueRecoveryCheck(
    private val recoverySource: BackendOrderRecoverySource?,
    private val classId: Int
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> recoverySource?.requireCurrent()
            else -> recoverySource!!.requireCurrent()
        }
    }
}
