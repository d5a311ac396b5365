/*
 * Stores a single callback argument in activity state by classId. Case 0 sets the page timeout,
 * case 1 the history tab, and any other id the prompt.
 */
package com.selvero.xyxpos.pos.diningqueue

// Single-argument activity callbacks, selected by classId.
class DiningQueueActivityLambda6(
    private val activity: DiningQueueActivity,
    private val classId: Int,
) : Function1<Any?, Unit> {
    override fun invoke(value: Any?) {
        when (classId) {
            0 -> activity.page = activity.page.copy(timeoutMillis = value as Long?)
            // A value of the wrong type throws ClassCastException.
            1 -> activity.page = activity.page.copy(history = value as Boolean)
            else -> activity.prompt = value as DiningQueuePrompt
        }
    }
}
