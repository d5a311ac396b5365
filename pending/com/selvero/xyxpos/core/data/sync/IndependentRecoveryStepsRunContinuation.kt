/*
 * Keeps the suspended state of runIndependentRecoverySteps; each resume stores the result, flags
 * label's sign bit and re-enters that function with this continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.core.coroutine.WindowCompat
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** runIndependentRecoverySteps 挂起时保存局部状态的续体。 */
private class IndependentRecoveryStepsRunContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {
  var list: List<*>? = null

  var label: Int = 0

  var result: Result<Any?>? = null

  override fun invokeSuspend(`$result`: Result<Any?>): Any? {
    this.result = `$result`
    // The lower bits of label keep their earlier value.
    this.label = this.label or Int.MIN_VALUE
    return WindowCompat.runIndependentRecoverySteps(null, null, this)
  }
}
