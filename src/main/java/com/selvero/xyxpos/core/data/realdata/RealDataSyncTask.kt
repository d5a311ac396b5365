package com.selvero.xyxpos.core.data.realdata

/** One slice of the shop's master data that the device pulls from the backend. */
enum class RealDataSyncTask(val enabledByDefault: Boolean) {
    // Order as MasterDataDistributionScopes.forTask switches on the ordinal.
    EMPLOYEE(true),
    SHOP_SETTING(true),
    AD_SETTING(true),
    PAYMENT_SETTING(true),
    GOODS_DATA(true),
    DESK_DATA(true),
    SHOP_CONFIGURATION(true),
    DINING_QUEUE_CONFIG(true);

    /** Key prefix under which this task keeps its state for one shop. */
    fun storageKeyForShop(shopId: Long): String = "real_data.${name.lowercase()}.$shopId"

    companion object {
        /** The tasks a user can start by hand from the store configuration page, in page order. */
        @JvmField
        val manualStoreTasks: List<RealDataSyncTask> = entries.toList()

        /**
         * A null name throws. Matching is exact and case-sensitive after trimming, and an unknown
         * name returns null.
         */
        @JvmStatic
        fun fromName(name: String?): RealDataSyncTask? {
            val trimmed = name!!.trim()
            return entries.firstOrNull { it.name == trimmed }
        }
    }
}
