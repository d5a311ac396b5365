package com.selvero.xyxpos.sync.order

/**
 * Why the master sends a business device the full master data. No file names the reasons, so there
 * is one per transfer purpose, each accepting that purpose alone; wireValue is what the
 * distribution metrics report.
 */
enum class FullDataDistributionReason(val wireValue: String, private val purpose: MasterDataTransferPurpose) {
    LIVE_DATA_REFRESH("live_data_refresh", MasterDataTransferPurpose.LIVE_DATA_REFRESH),
    MANUAL_REFRESH("manual_refresh", MasterDataTransferPurpose.MANUAL_REFRESH);

    /** Whether a full distribution for this reason may carry a transfer of purpose. */
    infix fun accepts(purpose: MasterDataTransferPurpose): Boolean = this.purpose == purpose
}
