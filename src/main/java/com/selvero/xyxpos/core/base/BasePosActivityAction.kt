/*
 * Function0 that dispatches on a fixed id. 0 reads the staff terminal for authorization, 1 hides
 * the recovery-tasks dialog, and 2 clears the pending self-pay order id. Any other id returns a
 * class-name and identity-hash string.
 */
package com.selvero.xyxpos.core.base

private class BasePosActivityAction(
    private val activity: BasePosActivity,
    private val id: Int,
) : Function0<Any?> {
    operator override fun invoke(): Any? =
        when (id) {
            0 -> activity.staffTerminalForAuthorization
            1 -> {
                activity.recoveryTasksDialogVisible = false
                Unit
            }
            2 -> {
                activity.pendingSelfPayOrderId = null
                Unit
            }
            else -> activity.javaClass.name + "@" + System.identityHashCode(activity)
        }
}
