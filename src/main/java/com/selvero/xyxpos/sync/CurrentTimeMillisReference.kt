/*
 * Supplies wall-clock time in milliseconds as a plain function value.
 */
package com.selvero.xyxpos.sync

object CurrentTimeMillisReference : () -> Long {
    override fun invoke(): Long {
        return System.currentTimeMillis()
    }
}
