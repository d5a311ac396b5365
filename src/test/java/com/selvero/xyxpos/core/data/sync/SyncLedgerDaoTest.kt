package com.selvero.xyxpos.core.data.sync

import android.app.Application
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncLedgerDaoTest {

    /**
     * CoreDatabaseManager is a process-wide singleton while each Robolectric test gets a fresh data
     * directory: forget the database opened by an earlier test so init opens core_room.db anew.
     */
    @Before
    @After
    fun forgetOpenedDatabase() {
        val cached = CoreDatabaseManager::class.java.getDeclaredField("cachedDatabase").apply { isAccessible = true }
        (cached.get(null) as CoreRoomDatabase?)?.close()
        cached.set(null, null)
        CoreDatabaseManager::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
    }

    private fun <T> onBackgroundThread(block: () -> T): T {
        var result: Result<T>? = null
        val thread = Thread { result = runCatching(block) }
        thread.start()
        thread.join()
        return result!!.getOrThrow()
    }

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
            assertTrue(dao.enqueueOutbox(event("e1", peerAcknowledged = false, state = "PENDING")) != -1L)
            // The same eventId is not stored twice.
            assertEquals(-1L, dao.enqueueOutbox(event("e1", peerAcknowledged = false, state = "PENDING")))
            dao.enqueueOutbox(event("e2", peerAcknowledged = true, state = "REPLICATED"))

            assertTrue(dao.markBackendAcknowledgedAtomically("e1", 7L, 2L))
            assertTrue(dao.markBackendAcknowledgedAtomically("e2", 7L, 2L))
            // A repeated acknowledgement, or one for another shop, changes nothing.
            assertFalse(dao.markBackendAcknowledgedAtomically("e1", 7L, 3L))
            assertFalse(dao.markBackendAcknowledgedAtomically("e2", 8L, 3L))
            assertEquals("BACKEND_REPORTED", dao.getOutbox("e1")!!.state)
            assertEquals("COMPLETED", dao.getOutbox("e2")!!.state)
        }
    }
}
