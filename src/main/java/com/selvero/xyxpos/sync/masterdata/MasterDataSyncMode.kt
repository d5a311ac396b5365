package com.selvero.xyxpos.sync.masterdata

/**
 * Which master data a transfer carries. Callers pick labels and tables by ordinal, so the order
 * is fixed: full, settlement configuration, advertisement, table snapshot. The name travels on the
 * wire.
 */
enum class MasterDataSyncMode {
    FULL_FOR_BUSINESS_DEVICE,
    SETTLEMENT_CONFIG_ONLY,
    ADVERTISEMENT_ONLY,
    TABLE_SNAPSHOT
}
