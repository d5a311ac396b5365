/*
 * Dispatches zero-argument activity callbacks by classId. Case 0 returns a Boolean telling whether
 * the activity was started with the fixed queue-terminal URI. Every other case changes activity
 * state (prompt, dialog flags, history tab, return request, input form), opens screen settings or
 * queues a refresh, then returns Unit. Unknown ids fall through to the refresh request.
 */
package com.selvero.xyxpos.pos.diningqueue

import android.net.Uri

// One class backs several activity callbacks; classId selects which one runs.
class DiningQueueActivityLambda0(
    private val activity: DiningQueueActivity,
    private val classId: Int,
) : () -> Any {
    override fun invoke(): Any {
        val unit = Unit
        return when (classId) {
            // Uri equality compares the whole string form, so any difference in scheme, host, port
            // or path gives false, and so does missing intent data.
            0 -> activity.intent.data == Uri.parse("pos://dining_queue_terminal:8686/queue")
            1 -> { activity.prompt = null; unit }
            2 -> { activity.voiceSettings = false; unit }
            3 -> { activity.screenSettings = null; unit }
            4 -> { activity.screenSettings = null; unit }
            5 -> { activity.voiceSettings = true; unit }
            // trySend does not suspend and its result is ignored, so a request the channel cannot
            // accept right now is dropped.
            6 -> { activity.refreshRequests.trySend(unit); unit }
            7 -> {
                // copy keeps every other page field, such as timeoutMillis, and only swaps the
                // history flag.
                activity.page = activity.page.copy(history = false)
                unit
            }
            8 -> {
                activity.page = activity.page.copy(history = true)
                unit
            }
            9 -> { activity.voiceSettings = true; unit }
            10 -> { activity.returnRequested = false; unit }
            11 -> { activity.returnRequested = false; unit }
            12 -> {
                activity.selfSession = null
                // Starts a fresh form at revision 0 with printing off.
                activity.input = DiningQueueInput(formRevision = 0, print = false)
                activity.returnRequested = false
                unit
            }
            // The screen-settings mutation (the list of customer screens) is the page's own
            // openScreenSettings, which runs it through mutate.
            13 -> { activity.openScreenSettings(); unit }
            else -> { activity.refreshRequests.trySend(unit); unit }
        }
    }
}
