/*
 * Exercises the sync ledger DAO's outbox and inbox rules on a fresh database. An outbox event is
 * stored once per event id. The backend acknowledgement then moves it to COMPLETED or
 * BACKEND_REPORTED, depending on whether its peer has acknowledged. An inbox event's lease can be
 * taken once and cannot be taken again after processing. Every DAO call runs on a background
 * thread, and each inbox reservation runs inside runInTransaction.
 */
package com.selvero.xyxpos.core.data.sync

import android.app.Application
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import com.selvero.xyxpos.testing.forgetOpenedDatabase
import com.selvero.xyxpos.testing.onBackgroundThread

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncLedgerDaoTest {

    @Before
    @After
    fun resetDatabase() = forgetOpenedDatabase()

    /**
     * Builds an outbox row for shop 7 sent by SN-A to target SN-B. peerAcknowledged sets both the
     * acknowledged list and the boolean flag, so the two always agree.
     */
    private fun event(eventId: String, peerAcknowledged: Boolean, state: String) = SyncOutboxEntity(
        eventId, 7L, "SN-A", "ORDER_SYNC_TASK_OUTBOX", "order-1", "{}", "[\"SN-B\"]",
        if (peerAcknowledged) "[\"SN-B\"]" else "[]", peerAcknowledged, true, false, state, 0, 0L, null, 1L, 1L,
    )

    @Test
    fun anEventIsStoredOnceAndTheBackendAcknowledgementCompletesItOnlyAfterEveryPeer() {
        val application = RuntimeEnvironment.getApplication()
        onBackgroundThread { CoreDatabaseManager.init(application) }
        val dao = CoreDatabaseManager.getDatabase().syncLedgerDao()
        onBackgroundThread {
            // An accepted insert returns something other than -1, and -1 marks an insert that
            // stored nothing.
            assertTrue(dao.enqueueOutbox(event("e1", peerAcknowledged = false, state = "PENDING")) != -1L)
            // The same eventId is not stored twice.
            assertEquals(-1L, dao.enqueueOutbox(event("e1", peerAcknowledged = false, state = "PENDING")))
            dao.enqueueOutbox(event("e2", peerAcknowledged = true, state = "REPLICATED"))

            // Both first acknowledgements succeed for shop 7. e1's peer SN-B has not acknowledged
            // it, while e2's has.
            assertTrue(dao.markBackendAcknowledgedAtomically("e1", 7L, 2L))
            assertTrue(dao.markBackendAcknowledgedAtomically("e2", 7L, 2L))
            // A repeated acknowledgement, or one for another shop, changes nothing.
            assertFalse(dao.markBackendAcknowledgedAtomically("e1", 7L, 3L))
            assertFalse(dao.markBackendAcknowledgedAtomically("e2", 8L, 3L))
            // e1, lacking its peer's acknowledgement, stops at BACKEND_REPORTED, and e2 reaches
            // COMPLETED.
            assertEquals("BACKEND_REPORTED", dao.getOutbox("e1")!!.state)
            assertEquals("COMPLETED", dao.getOutbox("e2")!!.state)
        }
    }

    @Test
    fun anInboxEventIsLeasedOnceAndAProcessedOneIsNotLeasedAgain() {
        val application = RuntimeEnvironment.getApplication()
        onBackgroundThread { CoreDatabaseManager.init(application) }
        val database = CoreDatabaseManager.getDatabase()
        val dao = database.syncLedgerDao()
        onBackgroundThread {
            // Reserves inbox event in-1 from SN-B of type ORDER for shop 7. The result carries
            // both the reservation outcome and the lease's received time.
            val first = database.runInTransaction<SyncInboxLeaseReservation> { dao.reserveInboxWithLease(7L, "in-1", "SN-B", "ORDER") }
            assertEquals(SyncInboxReservation.ACQUIRED, first.reservation)
            // A live lease is not handed out a second time.
            val second = database.runInTransaction<SyncInboxLeaseReservation> { dao.reserveInboxWithLease(7L, "in-1", "SN-B", "ORDER") }
            assertEquals(SyncInboxReservation.BUSY, second.reservation)
            // The first reservation's leaseReceivedAtMillis identifies the lease being marked
            // processed.
            assertTrue(dao.markInboxProcessedWithLease("in-1", 7L, first.leaseReceivedAtMillis!!, 2L))
            val third = database.runInTransaction<SyncInboxLeaseReservation> { dao.reserveInboxWithLease(7L, "in-1", "SN-B", "ORDER") }
            // After processing, a new reservation reports ALREADY_PROCESSED, not ACQUIRED or BUSY.
            assertEquals(SyncInboxReservation.ALREADY_PROCESSED, third.reservation)
        }
    }
}
