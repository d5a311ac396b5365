/*
 * Continuation for AdMainActivity.tryStartupUsbSync that keeps the activity, a step label and the
 * latest result. Each resume stores the result and calls tryStartupUsbSync again with this same
 * object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.ad.ui

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class TryStartupUsbSyncContinuation(
    private val activity: AdMainActivity,
    impl: Continuation<Any?>?
) : ContinuationImpl(impl) {
    @JvmField
    var label: Int = 0

    @JvmField
    var result: Result<Any?> = Result.success(null)

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Setting the top bit marks this as a resume, which the re-entered function can test.
        label = label or Int.MIN_VALUE
        // Re-enter the suspend function's state machine with this continuation.
        @Suppress("UNCHECKED_CAST")
        val resume = AdMainActivity::tryStartupUsbSync as (AdMainActivity, Continuation<Any?>) -> Any?
        return resume(activity, this)
    }
}
