package com.selvero.xyxpos.core.print.persistence

import android.content.SharedPreferences

/**
 * The task stored under [key] read by [parse], or null when nothing is stored there. [parse]
 * checks the record against [expectedShopId]; its failures reach the caller.
 */
internal fun <T> SharedPreferences.readStoredPrintTask(
    key: String,
    expectedShopId: Long,
    parse: (String) -> T,
): T? {
    require(expectedShopId > 0L) { "打印任务店铺无效 shopId=$expectedShopId" }
    val raw = getString(key, null) ?: return null
    return parse(raw)
}
