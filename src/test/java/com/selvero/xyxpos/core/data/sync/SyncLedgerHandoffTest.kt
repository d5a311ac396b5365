/*
 * Checks how the sync ledger hands an outbox event of this device (SN-A) over to the master SN-M.
 * Only an event whose type is in the relayable set has its acknowledgements cleared and its
 * targets narrowed to the master; other types, senders and shops are left untouched. Each guarded
 * call takes the shop, sender, relayable set and master and returns how many rows it changed.
 * revalidateOutgoing returns 1 while the event is still owed and 0 once every peer has it.
 * reserveIncoming records an inbox event only once.
 */
package com.selvero.xyxpos.core.data.sync

import android.app.Application
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.testing.forgetOpenedDatabase
import com.selvero.xyxpos.testing.onBackgroundThread
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncLedgerHandoffTest {

    @Before
    @After
    fun resetDatabase() = forgetOpenedDatabase()

    /**
     * Every event starts PENDING for shop 7 from SN-A, with all three boolean flags false.
     */
    private fun event(eventId: String, type: String, targets: String, acknowledged: String) = SyncOutboxEntity(
        eventId, 7L, "SN-A", type, "agg-1", "{}", targets, acknowledged, false, false, false,
        "PENDING", 0, 0L, null, 1L, 1L,
    )

    /**
     * Reads a JSON array of strings into a set, so the comparisons ignore order.
     */
    private fun JSONArray.strings() = (0 until length()).map(::getString).toSet()

    @Test
    fun aRelayableEventOfThisDeviceIsHandedToTheMasterAndNothingElseIs() {
        onBackgroundThread { CoreDatabaseManager.init(RuntimeEnvironment.getApplication()) }
        val dao = CoreDatabaseManager.getDatabase().syncLedgerDao()
        // Only INVENTORY_CHANGED is relayable, so e2 of type KDS_STATE_CHANGED falls outside the
        // handoff.
        val relayable = setOf("INVENTORY_CHANGED")
        onBackgroundThread {
            // e1 targets SN-B and SN-M, and SN-M has already acknowledged it.
            dao.enqueueOutbox(event("e1", "INVENTORY_CHANGED", "[\"SN-B\",\"SN-M\"]", "[\"SN-M\"]"))
            dao.enqueueOutbox(event("e2", "KDS_STATE_CHANGED", "[\"SN-B\"]", "[]"))

            // The master's earlier acknowledgement is dropped for the handoff.
            assertEquals(1, dao.reopenIncomingGenGuarded("e1", 7L, "SN-A", relayable, "SN-M"))
            assertEquals(setOf<String>(), JSONArray(dao.getOutbox("e1")!!.acknowledgedSnsJson).strings())
            // The master becomes the only target.
            assertEquals(1, dao.transferOutgoingToMasterGuarded("e1", 7L, "SN-A", relayable, "SN-M"))
            // SN-B is dropped from the targets.
            assertEquals(setOf("SN-M"), JSONArray(dao.getOutbox("e1")!!.targetSnsJson).strings())
            // e1 is still owed, since its acknowledgements were cleared by the reopen above.
            assertEquals(1, dao.revalidateOutgoing(dao.getOutbox("e1")!!))

            // Another type, another sender or another shop is left alone.
            assertEquals(0, dao.transferOutgoingToMasterGuarded("e2", 7L, "SN-A", relayable, "SN-M"))
            // The sender does not match SN-A.
            assertEquals(0, dao.transferOutgoingToMasterGuarded("e1", 7L, "SN-X", relayable, "SN-M"))
            // The shop does not match 7.
            assertEquals(0, dao.transferOutgoingToMasterGuarded("e1", 8L, "SN-A", relayable, "SN-M"))

            // Once every peer has it, the event is no longer owed.
            dao.updateOutboxDeliveryState("e1", 7L, "[\"SN-M\"]", true, "COMPLETED", Long.MAX_VALUE, null, 2L)
            // SN-M is now recorded as acknowledged and the state is COMPLETED, so nothing is owed.
            assertEquals(0, dao.revalidateOutgoing(dao.getOutbox("e1")!!))

            // An incoming event is recorded once, in a state a lease can take over.
            assertEquals(1, dao.reserveIncoming("INVENTORY_CHANGED", "in-1", 7L, "SN-M"))
            // The second reservation of the same event id returns 0.
            assertEquals(0, dao.reserveIncoming("INVENTORY_CHANGED", "in-1", 7L, "SN-M"))
            assertEquals("FAILED", dao.getInbox(7L, "in-1")!!.state)
        }
    }
}
