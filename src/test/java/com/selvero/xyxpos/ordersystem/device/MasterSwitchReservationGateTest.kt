package com.selvero.xyxpos.ordersystem.device

import android.app.Application
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MasterSwitchReservationGateTest {
    private val gate get() = MasterSwitchReservationGate(RuntimeEnvironment.getApplication())

    @Test
    fun aReservationHoldsTheShopForItsOwnerUntilReleasedOrExpired() {
        val now = System.currentTimeMillis()
        gate.reserve(7L, now, "tx-1", "POS-B")
        gate.requireOwner(7L, "tx-1", "POS-B")
        // Another transaction or owner is refused while the reservation holds.
        assertThrows(IllegalStateException::class.java) { gate.reserve(7L, now, "tx-2", "POS-C") }
        assertThrows(IllegalStateException::class.java) { gate.requireOwner(7L, "tx-1", "POS-C") }
        // A release by someone else keeps it; the owner's release frees the shop.
        gate.release(7L, "tx-2", "POS-C")
        gate.requireOwner(7L, "tx-1", "POS-B")
        gate.release(7L, "tx-1", "POS-B")
        assertThrows(IllegalStateException::class.java) { gate.requireOwner(7L, "tx-1", "POS-B") }
        gate.reserve(7L, now, "tx-2", "POS-C")

        // An expired reservation no longer holds: a new one may take the shop, and the old owner
        // sees it only where expired records are allowed.
        gate.reserve(8L, now - MasterSwitchReservationGate.RESERVATION_LEASE_MS - 1, "tx-3", "POS-B")
        assertThrows(IllegalStateException::class.java) { gate.requireOwner(8L, "tx-3", "POS-B") }
        assertFalse(gate.ownerRecord(8L, "tx-3", "POS-B", true).optBoolean("exported"))
        gate.reserve(8L, now, "tx-4", "POS-C")
        assertTrue(gate.ownerRecord(8L, "tx-4", "POS-C", false).getLong("expires") > now)
    }
}
