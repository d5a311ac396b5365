package com.selvero.xyxpos.sync.message

import android.content.Context
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.realdata.MasterDataRefreshExecution
import com.selvero.xyxpos.ordersystem.realdata.QueuedMasterDataRefresh
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Completion of one master-data refresh run (BusinessMessageManagerLambda9 kind 2): a run that
 * ended without having published its result is reported as failed, with the failure text resolved
 * before the launch. [finished] is shared with the run's other actions, so only the first result
 * is published.
 */
internal class BusinessMessageManagerCompletionAction(
    private val finished: AtomicBoolean,
    private val source: QueuedMasterDataRefresh,
    private val rawWork: String,
    private val failedMessage: String,
    private val context: Context,
    private val trigger: String?,
    private val classId: Int,
) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        MasterDataRefreshExecution.scope.launch {
            if (finished.get()) return@launch
            if (error != null) {
                CoreLogger.e("RealDataSyncService", "real data sync run failed source=$source work=$rawWork", error)
            }
            MasterDataRefreshExecution.submitComplete(finished, context, source, trigger, false, failedMessage)
        }
    }
}
