package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.JSONArray
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.hjq.toast.ToastParams

// Applies the collected rows and adds their count and failures to the shared state in params.
internal class ApplyStandaloneRowsTask(
    private val params: ToastParams,
    private val rows: GoodsAggregateSnapshotWriter.Rows,
    private val responseKey: String,
    private val mode: Int
) : () -> Unit {

    /**
     * The casts throw unless params carries a String interceptor, a ShopDataScopeToken style and an
     * ArrayList strategy.
     */
    override fun invoke() {
        val result = GoodsInfoManager.applyRemoteStandalonePayload(
            JSONArray(rows.values),
            responseKey,
            params.interceptor as String,
            params.style as ShopDataScopeToken
        )
        // Tasks sharing params add to its totals rather than overwrite them.
        params.duration += result.rowCount
        (params.strategy as ArrayList<Any?>).addAll(result.failures)
        // Only mode 0 marks the rows incomplete when something failed.
        if (mode == 0 && result.failures.isNotEmpty()) rows.complete = false
    }
}
