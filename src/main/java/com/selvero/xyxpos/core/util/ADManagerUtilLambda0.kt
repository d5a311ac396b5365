package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.ui.authorization.CoreCashDrawerActionKt

/**
 * Completion handlers chosen by [kind]. Kind 9: the authorized cash-drawer open has finished (in
 * any way), so the flag its start set is cleared and the next open may begin.
 */
class ADManagerUtilLambda0(private val kind: Int) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        when (kind) {
            9 -> CoreCashDrawerActionKt.cashDrawerExecuting.set(false)
            else -> Unit
        }
    }
}
