/*
 * Provides a membership predicate over a captured set, and discrimId chooses the key that is
 * tested: an address's host text, a Long itself, or an order link's processId.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.core.data.order.OrderProcessOrderLinkEntity
import java.net.InetAddress

// Tests whether the argument's key is contained in the captured set.
internal class LanSyncLocatorLambda13(
    private val hosts: HashSet<Any?>,
    private val discrimId: Int
) : Function1<Any?, Boolean> {
  public override fun invoke(p1: Any?): Boolean = when (discrimId) {
      0 ->
          {
            ((p1 as InetAddress).hostAddress ?: "") in hosts
          }

      1 ->
          {
            (p1 as Long) in hosts
          }

      else ->
          {
            (p1 as OrderProcessOrderLinkEntity).processId in hosts
          }
  }
}
