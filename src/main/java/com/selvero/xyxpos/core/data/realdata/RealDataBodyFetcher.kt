/*
 * Acts as a no-argument function, so it can serve as an endpoint's fetch call. Each call casts the
 * builder's tag to RealDataApiService, blocks on the chosen request and returns the body as a
 * string.
 */
package com.selvero.xyxpos.core.data.realdata

import com.selvero.xyxpos.core.network.blockingGetNetwork

// Fetches the raw response body of one real-data endpoint, selected by kind.
internal class RealDataBodyFetcher(private val builder: Logger.Builder, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        return when (kind) {
            // The goods sync passes each goods endpoint key's index, so kinds 0 to 3 come from
            // there; the shop setting task passes 4.
            0 -> (builder.tag as RealDataApiService).fetchGoodsTypeInfo().blockingGet().string()
            1 -> (builder.tag as RealDataApiService).fetchGoodsSuppliesInfo().blockingGet().string()
            2 -> (builder.tag as RealDataApiService).fetchGoodsInfo().blockingGet().string()
            3 -> (builder.tag as RealDataApiService).fetchGoodsPackageInfo().blockingGet().string()
            4 -> (builder.tag as RealDataApiService).fetchShopSetting().blockingGetNetwork().string()
            5 -> (builder.tag as RealDataApiService).fetchMemberPromotions().blockingGetNetwork().string()
            else -> (builder.tag as RealDataApiService).fetchShopNotes().blockingGetNetwork().string()
        }
    }
}
