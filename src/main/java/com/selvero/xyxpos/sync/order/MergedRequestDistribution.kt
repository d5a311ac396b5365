/*
 * Groups a sync mode with an optional distribution scope and an optional full-distribution reason
 * as one value.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.masterdata.MasterDataDistributionScope
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncMode

internal data class MergedRequestDistribution(
    val syncMode: MasterDataSyncMode,
    val distributionScope: MasterDataDistributionScope?,
    val fullDistributionReason: FullDataDistributionReason?
)
