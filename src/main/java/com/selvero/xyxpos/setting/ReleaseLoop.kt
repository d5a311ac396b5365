package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.device.MasterSwitchReleaseQueue
import kotlinx.coroutines.CancellationException

/**
 * The master-switch release loop (MasterSwitchReleaseQueue.start): it waits for a round to be
 * asked for and runs it under the request of the latest ask; a failed round is logged and the
 * loop waits for the next ask.
 */
internal class ReleaseLoop(private val queue: MasterSwitchReleaseQueue) {
    suspend operator fun invoke() {
        var handled = 0L
        while (true) {
            val (round, request) = queue.awaitRequest(handled)
            handled = round
            if (request == null) continue
            try {
                queue.recover(request)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                CoreLogger.e("MasterSwitchRelease", "切主释放轮次未完成 round=$round token=${request.token}", e)
            }
        }
    }
}
