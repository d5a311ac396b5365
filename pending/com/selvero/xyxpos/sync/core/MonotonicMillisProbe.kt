/*
 * Wraps LanSyncLocator.monotonicMillis as a singleton zero-argument function returning Long, so
 * the clock can be passed around as a value.
 */
package com.selvero.xyxpos.sync.core

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

object MonotonicMillisProbe : FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java,
        "monotonicMillis", "discoverPeers\$lambda\$4\$monotonicMillis()J", 0),
    Function0<Long> {
  public override fun invoke(): Long {
    return LanSyncLocator.monotonicMillis()
  }
}
