/*
 * Tracks one operation that may need a staff grant. begin runs the action at once when no
 * authorization is required. Otherwise it hands the action to the dispatcher and records
 * executingGrant just before the action runs. authorize suspends for a grant instead. validate
 * later matches the grant against the code and the dispatcher.
 */
package com.selvero.xyxpos.core.ui.authorization

class CoreAuthorizedOperation internal constructor(
    internal val dispatcher: CoreAuthorizedActionDispatcher?,
    val code: String,
    private val authorizationRequired: Boolean
) {
    private var grant: CoreActionGrant? = null
    internal var active = true

    internal suspend fun authorize(isCurrent: () -> Boolean): Boolean {
        val activeDispatcher = dispatcher
        // Cleared before any early return, so a failed or skipped authorization leaves no grant
        // behind.
        grant = null
        // No grant is stored here, so validate returns false after this path.
        if (!authorizationRequired) return active && isCurrent()
        if (activeDispatcher == null) return false
        val approved = activeDispatcher.awaitGrant(code) { active && isCurrent() } ?: return false
        // Checked again after the suspension, because cancel or a newer grant may have happened
        // while waiting.
        if (!active || !isCurrent() || !activeDispatcher.isGrantCurrent(approved)) return false
        grant = approved
        return true
    }

    fun begin(action: () -> Unit) {
        if (!active) return
        grant = null
        if (!authorizationRequired) {
            action()
            return
        }
        val activeDispatcher = dispatcher ?: return
        // The grant is read inside the callback, when the dispatcher executes the action.
        val onAuthorized = {
            grant = activeDispatcher.executingGrant
            action()
        }
        activeDispatcher.run(
            code = code,
            isCurrent = { active },
            action = onAuthorized
        )
    }

    /**
     * Ends this operation: it no longer counts as current and its grant is dropped.
     */
    fun cancel() {
        active = false
        grant = null
    }

    /**
     * For example, with a grant for "A", validate("A", true) returns true while it is current and
     * clears it, so the next call returns false.
     */
    internal fun validate(actionCode: String, consume: Boolean): Boolean {
        val capturedGrant = grant ?: return false
        if (actionCode != code) return false
        val valid = active && dispatcher?.isGrantCurrent(capturedGrant) == true
        // The grant is kept only for a non-consuming check that succeeds
        if (consume || !valid) grant = null
        return valid
    }
}
