/*
 * Describes one master data transfer and rejects inconsistent combinations when it is built. Every
 * instance therefore has a non-negative revision and retry count, a non-blank snapshot time and a
 * key whose sync mode matches. It also carries a scope or a full reason only where the mode allows
 * it.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.masterdata.MasterDataDistributionScope
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncMode

data class MasterDataTransferIntent(
    val key: MasterDataTransferKey,
    val sourceRevision: Long,
    val purpose: MasterDataTransferPurpose,
    val sourceBatchNo: String,
    val snapshotSentAt: String,
    val syncMode: MasterDataSyncMode,
    val distributionScope: MasterDataDistributionScope?,
    val fullDistributionReason: FullDataDistributionReason?,
    val retryAttempt: Int,
) {
    init {
        require(sourceRevision >= 0L) { "Master data revision must not be negative" }
        require(snapshotSentAt.isNotBlank()) { "Master data snapshot time must not be blank" }
        require(retryAttempt >= 0) { "Master data retry attempt must not be negative" }
        require(key.syncMode == syncMode) { "Master data transfer key mode does not match intent" }
        // TABLE_SNAPSHOT with a null scope fails in requireNotNull, which throws
        // IllegalArgumentException just as require does.
        if (syncMode == MasterDataSyncMode.TABLE_SNAPSHOT) {
            requireNotNull(distributionScope) { "TABLE_SNAPSHOT requires a distribution scope" }
            require(fullDistributionReason == null) { "TABLE_SNAPSHOT cannot declare a full reason" }
        } else {
            require(distributionScope == null) { "$syncMode cannot carry a table distribution scope" }
            if (syncMode == MasterDataSyncMode.FULL_FOR_BUSINESS_DEVICE) {
                val reason = requireNotNull(fullDistributionReason) {
                    "35-table full distribution requires a reason"
                }
                // The reason must pass its infix accepts check against the purpose, or
                // construction fails.
                require(reason accepts purpose) {
                    "Full distribution reason $reason does not match purpose $purpose"
                }
            } else {
                require(fullDistributionReason == null) { "$syncMode cannot declare a full reason" }
            }
        }
    }
}
