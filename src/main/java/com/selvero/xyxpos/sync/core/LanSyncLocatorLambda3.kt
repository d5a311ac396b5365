/*
 * Closes the captured datagram channel when invoked, and both functionId branches do the same
 * thing.
 */
package com.selvero.xyxpos.sync.core

import java.nio.channels.DatagramChannel

internal class LanSyncLocatorLambda3(
    private val capture: DatagramChannel,
    private val functionId: Int
) : Function0<Unit> {
  public override fun invoke() {
    when (functionId) {
      0 ->
          {
            capture.close()
          }

      else ->
          {
            capture.close()
          }
    }
  }
}
