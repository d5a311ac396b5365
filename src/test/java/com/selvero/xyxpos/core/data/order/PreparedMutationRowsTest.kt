/*
 * Drives PreparedMutationRows and its ConnectionPool port against an in-memory database holding
 * one core_key_value row. put takes a table, a new row and the baseline row it was derived from,
 * and build turns the collected rows into a plan of statements. requireOriginalBaseline checks a
 * plan against the rows as currently stored. A third test checks that XLog.decode reads a
 * fingerprint string as a list of values.
 */
package com.selvero.xyxpos.core.data.order

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.util.XLog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The order-mutation journal's prepared rows: a plan only goes ahead on the rows it was prepared from. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PreparedMutationRowsTest {
    /**
     * allowMainThreadQueries lets DAOs and the port run on the test thread.
     */
    private val database = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), CoreRoomDatabase::class.java)
        .allowMainThreadQueries()
        .build()

    @After
    fun close() = database.close()

    /**
     * The column names match core_key_value, and updated_at 5 matches the stored entity, so only
     * the value decides whether two rows differ.
     */
    private fun row(value: String) = linkedMapOf<String, Any?>("key" to "k1", "value" to value, "updated_at" to 5L)

    @Test
    fun aPlanIsRefusedOnceItsRowChangedAfterPreparation() {
        database.coreKeyValueDao().insertOrReplace(CoreKeyValueEntity("k1", "old", 5L))
        val port = ConnectionPool(database)
        val rows = PreparedMutationRows(port)
        // The new row "new" is planned over the baseline "old", which matches what is stored.
        rows.put("core_key_value", row("new"), row("old"))
        val plan = rows.build()
        assertEquals(1, plan.statements.size)
        // The check passes while the stored row still equals the baseline.
        ConnectionPool(port, 2).requireOriginalBaseline(plan)

        // Changing the stored value to "other" after building the plan makes the plan's baseline
        // stale.
        database.coreKeyValueDao().insertOrReplace(CoreKeyValueEntity("k1", "other", 5L))
        val refused = runCatching { ConnectionPool(port, 2).requireOriginalBaseline(plan) }.exceptionOrNull()
        assertTrue(refused?.message.orEmpty().startsWith("PREPARED_BASELINE_CHANGED"))
    }

    @Test
    fun aRowIsNotPreparedFromAStaleBaseline() {
        database.coreKeyValueDao().insertOrReplace(CoreKeyValueEntity("k1", "current", 5L))
        val rows = PreparedMutationRows(ConnectionPool(database))
        val refused = runCatching { rows.put("core_key_value", row("new"), row("old")) }.exceptionOrNull()
        // The stored row is "current", not the claimed "old", so put fails and the message names
        // the table.
        assertEquals("PREPARED_BASELINE_CHANGED:core_key_value", refused?.message)
        // Writing back what is stored plans nothing.
        rows.put("core_key_value", row("current"), row("current"))
        // A row equal to its stored baseline produces no statement at all.
        assertTrue(rows.build().statements.isEmpty())
    }

    @Test
    fun aRowFingerprintIsReadAsValuesAndNeverRunAsSql() {
        val port = ConnectionPool(database)
        // 'k''1' becomes k'1 with the doubled quote undone, NULL becomes null, and the number 5
        // comes back as the string "5".
        assertEquals(listOf("k'1", null, "5"), XLog.decode(port, "'k''1',NULL,5"))
        // Unquoted text is no value the fingerprint writes; it comes back whole, not as columns.
        assertEquals(listOf("key,value"), XLog.decode(port, "key,value"))
    }
}
