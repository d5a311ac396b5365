/*
 * Two failure callbacks for master-data import. The first appends a failed cache row's exception
 * to a list the caller owns and logs the row as JSON under the codec's tag. The second logs an
 * isolated pending inventory part together with the entity's key and raw value.
 */
package com.selvero.xyxpos.sync.masterdata

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.log.CoreLogger

/** Collects a failed cache row's exception and logs the row. */
private class CacheRowFailureLogger(
    private val shopId: Long,
    private val cacheFailures: MutableList<Exception>
) : (Map<*, *>, Exception) -> Unit {
    override fun invoke(
        raw: Map<*, *>,
        throwable: Exception
    ) {
        // Nothing here clears the list, so the caller reads every failure gathered across all rows
        // once the import is done.
        cacheFailures += throwable
        CoreLogger.e(
            MasterDataSyncCodec.TAG,
            "master data cache row failed shopId=$shopId raw=${JSON.toJSONString(raw)}",
            throwable
        )
    }
}

/** Logs a pending inventory item part that was isolated after a failure. */
private class InventoryPendingItemFailureLogger(
    private val shopId: Long,
    private val entity: CoreKeyValueEntity
) : (Any, Exception) -> Unit {
    override fun invoke(
        part: Any,
        throwable: Exception
    ) {
        CoreLogger.e(
            "ConfirmedMutation",
            "inventory pending item isolated shopId=$shopId key=${entity.key} part=$part raw=${entity.value}",
            throwable
        )
    }
}
