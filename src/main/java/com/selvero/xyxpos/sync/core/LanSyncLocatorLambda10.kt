/*
 * Handles an address that probing has sent to, and stores the current monotonic time in the
 * locator's lastSubnetProbeAtMillis when that address's text form is in the captured host set.
 */
package com.selvero.xyxpos.sync.core

import java.net.InetAddress

// Records the probe time when a sent address belongs to the captured host set.
internal class LanSyncLocatorLambda10(
    private val hosts: HashSet<String>,
    private val locator: LanSyncLocator,
    private val procedureId: Int
) : Function1<InetAddress, Unit> {
  public override fun invoke(p1: InetAddress) {
    when (procedureId) {
      0 ->
          {
            // A null host address becomes an empty string, so the set lookup still runs instead of
            // failing.
            val host = p1.hostAddress ?: ""
                  if (host in hosts) {
                      locator.lastSubnetProbeAtMillis.set(LanSyncLocator.monotonicMillis())
                  }
          }
      else ->
          {
            // This branch does exactly what branch 0 does.
            val host = p1.hostAddress ?: ""
                  if (host in hosts) {
                      locator.lastSubnetProbeAtMillis.set(LanSyncLocator.monotonicMillis())
                  }
          }
    }
  }
}
