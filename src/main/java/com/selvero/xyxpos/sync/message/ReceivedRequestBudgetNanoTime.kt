/*
 * Supplies monotonic System.nanoTime readings through a plain () -> Long function object.
 */
package com.selvero.xyxpos.sync.message

internal object ReceivedRequestBudgetNanoTime : () -> Long {
    override fun invoke(): Long = System.nanoTime()
}
