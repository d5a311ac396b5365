package com.selvero.xyxpos.sync.pickup

/** Checks that the captured origin is still the current pickup host. */
internal class PickupSyncHostAction(
    private val origin: PickupSync.Origin,
) : () -> Unit {
    override fun invoke() {
        // Throws IllegalArgumentException once host status or the distribution snapshot has
        // changed.
        PickupSync.requireHost(origin)
    }
}
