package com.selvero.xyxpos.sync.order

/**
 * Why a master-data transfer runs; wireValue names it in metrics and on the wire.
 */
enum class MasterDataTransferPurpose(val wireValue: String) {
    LIVE_DATA_REFRESH("live_data_refresh"),
    MANUAL_REFRESH("manual_refresh")
}
