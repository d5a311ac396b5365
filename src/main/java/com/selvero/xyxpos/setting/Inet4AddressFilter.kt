/*
 * Predicate that keeps only values that are IPv4 address objects.
 */
package com.selvero.xyxpos.setting

import java.net.Inet4Address

internal object Inet4AddressFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value is Inet4Address
}
