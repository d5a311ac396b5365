/*
 * Wraps one captured boolean in a two-argument function object that either logs a failed sign-out
 * of a stale device identity or draws the top-bar clock, depending on which constructor built it.
 * The generic invoke casts its arguments to the chosen branch's types, so callers must pass the
 * pair that matches the constructor.
 */
package com.selvero.xyxpos.ordersystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.topbar.PosTopBarTimeClock

/**
 * Lambdas of [PosApplication] that capture a single boolean, selected by [classId].
 */
class PosApplicationFlagLambda : Function2<Any?, Any?, Any?> {
    private val flag: Boolean
    private val classId: Int

    /**
     * The Int argument is discarded and serves only to pick the composable branch.
     */
    constructor(
        ignored: Int,
        flag: Boolean
    ) {
        classId = 1
        this.flag = flag
    }

    constructor(flag: Boolean) {
        classId = 0
        this.flag = flag
    }

    override fun invoke(o: Any?, o1: Any?): Any? {
        return when (classId) {
            // A mismatched argument pair throws ClassCastException here rather than falling
            // through to the other branch.
            0 -> invoke(o as String, o1 as Exception)
            else -> invoke(o as Composer, o1 as Int)
        }
    }

    operator fun invoke(composer: Composer, changed: Int) {
        val content: @Composable () -> Unit = { PosTopBarTimeClock(flag) }
        // A composable lambda runs as a (Composer, Int) function; 1 forces recomposition.
        @Suppress("UNCHECKED_CAST")
        (content as (Composer, Int) -> Unit)(composer, 1)
    }

    /**
     * The captured flag is logged as clearData next to the failing step.
     */
    operator fun invoke(step: String, failure: Exception) {
        CoreLogger.e(
            "AppStartupTrace",
            "退出已失效设备身份失败 step=" + step + " clearData=" + flag,
            failure
        )
    }
}
