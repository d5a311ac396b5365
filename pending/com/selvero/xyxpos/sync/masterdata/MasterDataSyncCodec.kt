package com.selvero.xyxpos.sync.masterdata

internal object MasterDataSyncCodec {
    /**
     * Log tag that CacheRowFailureLogger also uses.
     */
    internal const val TAG = "MasterDataSyncCodec"

    data class ImportedAdvertisementSnapshot(
        val plans: ArrayList<*>,
        val materials: ArrayList<*>
    )
}
