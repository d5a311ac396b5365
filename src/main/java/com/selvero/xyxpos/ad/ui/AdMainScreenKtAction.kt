package com.selvero.xyxpos.ad.ui

import android.content.Context
import com.selvero.xyxpos.core.data.order.Toaster
import com.selvero.xyxpos.ordersystem.realdata.MasterDataRefreshExecution
import com.selvero.xyxpos.ordersystem.realdata.QueuedMasterDataRefresh
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Dispatch class of AdMainScreenKt's lambdas; kind 3 (the only one constructed): a master-data
 * refresh run that could not be registered is logged with its raw work and reported as failed,
 * once, through the run's shared [finished] flag.
 */
internal class AdMainScreenKtAction(
    private val source: QueuedMasterDataRefresh,
    private val rawWork: String,
    private val failedMessage: String,
    private val finished: AtomicBoolean,
    private val context: Context,
    private val trigger: String?,
    private val classId: Int,
) : (String, Exception) -> Unit {
    override fun invoke(name: String, failure: Exception) {
        Toaster.logSyncFailure(
            "RealDataSyncService",
            "主数据独立执行登记失败 name=$name source=$source",
            rawWork,
            failure,
        )
        MasterDataRefreshExecution.submitComplete(finished, context, source, trigger, false, failedMessage)
    }
}
