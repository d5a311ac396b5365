/*
 * Implements a one-argument function whose behavior is picked by classId, casting the captured
 * value and the argument to the types that kind expects. Kinds 15 and 17 return a value built from
 * the argument, kinds 18 and 21 act on it and return Unit, kind 19 returns whatever the download
 * call returns, and any other id does nothing and returns Unit.
 */
package com.selvero.xyxpos.core.base

import android.content.Intent
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTaskResult
import com.selvero.xyxpos.core.download.CoreDownloadManager
import com.selvero.xyxpos.core.download.CoreDownloadRoute
import com.selvero.xyxpos.core.pickup.PickupLayout
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.update.CoreAppInstallRecord
import com.selvero.xyxpos.core.update.CoreAppInstallState
import com.selvero.xyxpos.ordersystem.PosApplication
import com.selvero.xyxpos.ordersystem.device.DeviceLocalUploadManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

// Shared callback that dispatches on classId to one of several small lambdas. Kinds constructed:
// 15 (pickup layout copy), 17 (install record failure), 18 (local-host change upload), 19 (update
// download open) and 21 (master-data result intent extras). The other kinds the first commit merged
// here stand in BaseActivityExternalSyntheticLambda5SpareBranches (pending/).
class BaseActivityExternalSyntheticLambda5(val captured: Any?, val classId: Int) : Function1<Any?, Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(o: Any?): Any? {
        // If classId is paired with the wrong captured or argument type, the cast inside its
        // branch throws ClassCastException before any work is done.
        return when (classId) {
            15 -> {
                val layout = captured as PickupLayout
                (o as PickupScreenConfig).copy(layout = layout)
            }
            17 -> {
                val e = captured as Throwable
                val record = o as CoreAppInstallRecord
                val finished = setOf(
                    CoreAppInstallState.INSTALLED,
                    CoreAppInstallState.CANCELLED,
                    CoreAppInstallState.FAILED
                )
                // Only a record not yet in a terminal state becomes FAILED with the throwable's
                // text. For example, an INSTALLED record comes back unchanged and keeps its own
                // state and message.
                if (!finished.contains(record.state)) {
                    record.copy(state = CoreAppInstallState.FAILED, message = e.toString())
                } else {
                    record
                }
            }
            18 -> {
                val application = captured as PosApplication
                // The upload is scheduled only when the argument is true. False leaves everything
                // unchanged, and a non-Boolean argument throws.
                if (o as Boolean) {
                    DeviceLocalUploadManager.schedulePendingLocalDeviceUpload(application)
                }
                Unit
            }
            19 -> {
                val context = captured as DeviceControlRequestContext
                val url = o as String
                // This call runs before open, so if it throws, no download is started.
                context.requireCurrent()
                CoreDownloadManager.open(url, CoreDownloadRoute.DIRECT, "app-update-host")
            }
            21 -> {
                val result = captured as RealDataSyncTaskResult
                val intent = o as Intent
                // The extras are written onto the caller's intent in place. The branch returns
                // Unit rather than the intent.
                intent.putExtra("extra_task_name", result.task.name)
                intent.putExtra("extra_task_label", result.task.name)
                intent.putExtra("extra_success", result.success)
                intent.putExtra("extra_changed", result.changed)
                intent.putExtra("extra_row_count", result.rowCount)
                intent.putExtra("extra_message", result.message)
                Unit
            }
            else -> Unit
        }
    }
}
