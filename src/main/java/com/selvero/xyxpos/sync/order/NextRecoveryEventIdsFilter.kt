/*
 * Predicate object accepting only event ids with a non-whitespace character.
 */
package com.selvero.xyxpos.sync.order

object NextRecoveryEventIdsFilter : (String) -> Boolean {
    /**
     * An empty or whitespace-only id yields false.
     */
    override fun invoke(eventId: String): Boolean = eventId.isNotBlank()
}
