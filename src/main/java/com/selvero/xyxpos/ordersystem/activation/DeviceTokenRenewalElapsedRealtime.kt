/*
 * Supplies milliseconds since boot, counting deep sleep, as a function.
 */
package com.selvero.xyxpos.ordersystem.activation

import android.os.SystemClock

object DeviceTokenRenewalElapsedRealtime : () -> Long {
  override fun invoke(): Long {
    return SystemClock.elapsedRealtime()
  }
}
