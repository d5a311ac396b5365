/*
 * Carries a master data request's purpose, batch number and sync mode, plus an optional scope and
 * an optional full-distribution reason. No checks run when it is built.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.masterdata.MasterDataDistributionScope
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncMode

internal data class MasterDataRequestPolicyIntent(
    val purpose: MasterDataTransferPurpose,
    val sourceBatchNo: String,
    val syncMode: MasterDataSyncMode,
    val distributionScope: MasterDataDistributionScope?,
    val fullDistributionReason: FullDataDistributionReason?,
)
