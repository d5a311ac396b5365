/*
 * Logs a master data refresh failure under the RealDataSyncService tag and picks the message by
 * classId: 0 for the startup queue number configuration refresh, any other value for the business
 * hours prefetch.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.log.CoreLogger

internal class MasterDataRefreshFailureLogger(
    private val refresh: QueuedMasterDataRefresh,
    private val classId: Int,
) : (String, Exception) -> Unit {
    override fun invoke(operation: String, throwable: Exception) {
        when (classId) {
            0 -> CoreLogger.e(
                    "RealDataSyncService",
                    "启动排号配置刷新失败 source=$refresh",
                    throwable,
                )

            else -> CoreLogger.e(
                    "RealDataSyncService",
                    "营业时间预取失败 source=$refresh",
                    throwable,
                )
        }
    }
}
