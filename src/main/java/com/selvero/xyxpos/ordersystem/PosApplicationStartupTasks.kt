/*
 * Runs background startup work for PosApplication: delayed speech engine setup, and three
 * device-service tasks run concurrently under a supervisor scope.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.speech.AruzeSpeechManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

@Suppress("SwallowedException")
suspend fun PosApplication.initSpeechInBackground() {
    CoreFirstFrameGate.awaitStartupDestinationFrame()
    // Speech setup waits for the startup destination frame and then 8 more seconds, keeping it off
    // the first screen's path.
    delay(8_000)
    runCatching {
        AruzeSpeechManager.init(this)
    }.onFailure { throwable ->
        if (throwable is CancellationException) throw throwable
        CoreLogger.e("AppStartupTrace", "speech background init failed", throwable)
    }
}

suspend fun PosApplication.startDeviceServices(networkType: String) {
    val deviceUploadTask: suspend () -> Unit = { uploadDeviceInfo() }
    val masterDataTask: suspend () -> Unit = { syncMasterData(networkType) }
    val hostAnnounceTask: suspend () -> Unit = { reportHostStatus() }
    // Each task is paired with the label used in its failure log; networkType reaches only the
    // master-data sync and the log line.
    val tasks = listOf(
        "deviceUpload" to deviceUploadTask,
        "masterData" to masterDataTask,
        "hostReport" to hostAnnounceTask
    )
    val onTaskFailed: (String, Throwable) -> Unit = { name, error ->
        CoreLogger.e("AppStartupTrace", "device service task failed task=$name trigger=$networkType", error)
    }

    // Each task runs on its own so one failure does not cancel the others.
    supervisorScope {
        tasks.forEach { (name, task) ->
            launch {
                try {
                    task()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    // The failure is logged with task name and trigger instead of propagating, so
                    // the call returns normally after all three end.
                    onTaskFailed(name, e)
                }
            }
        }
    }
}
