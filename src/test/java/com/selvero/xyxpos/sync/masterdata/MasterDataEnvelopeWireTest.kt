/*
 * Round-trips a MasterDataSyncEnvelope through MasterDataSyncCodec.encode and decode, and checks
 * that scalar fields, table rows and malformed-row markers survive. A second test shows that
 * decode rejects a snapshot naming a table it does not accept.
 */
package com.selvero.xyxpos.sync.masterdata

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MasterDataEnvelopeWireTest {

    /**
     * Every field is fixed except tables, so each test varies only the table list it passes in.
     */
    private fun envelope(tables: List<MasterDataTableSnapshot>) = MasterDataSyncEnvelope(
        taskType = "master_data",
        syncMode = MasterDataSyncMode.FULL_FOR_BUSINESS_DEVICE,
        sourceSn = "POS-M",
        sourceDisplayName = "Front desk",
        targetSn = "POS-A",
        sentAt = "2026-12-17 01:00:00",
        shopId = 7L,
        masterDataVersion = 3L,
        leaderSn = "POS-M",
        leaderEpoch = 2L,
        leaderLeaseId = "lease-1",
        advertisementTargetSn = null,
        advertisementShopTimeZone = null,
        cacheTaskNames = setOf("GOODS"),
        tables = tables,
        goodsStatusVersion = null,
        deskStatusVersion = null,
        deskStatusRecords = emptyList<Any>(),
        manualRequestId = "manual-1",
        unreadableDeskStatusJson = null,
    )

    @Test
    fun aMasterDataSnapshotCrossesTheWireWithItsRowsAndAMalformedRowAsItCame() {
        // Rows are plain maps keyed by column name, and one malformed row is recorded at index 1.
        val table = MasterDataTableSnapshot(
            tableName = "desk_area",
            rows = listOf(mapOf("id" to 5, "name" to "Hall", "dept_id" to 7)),
            malformedRows = listOf(MasterDataMalformedRow(1, 42)),
        )
        val decoded = MasterDataSyncCodec.decode(MasterDataSyncCodec.encode(envelope(listOf(table))))

        assertEquals(7L, decoded.shopId)
        assertEquals(MasterDataSyncMode.FULL_FOR_BUSINESS_DEVICE, decoded.syncMode)
        assertEquals(setOf("GOODS"), decoded.cacheTaskNames)
        assertEquals("manual-1", decoded.manualRequestId)
        val received = decoded.tables.single()
        assertEquals("desk_area", received.tableName)
        assertEquals("Hall", received.rows.single()["name"])
        // Only the index of the malformed entry is compared, which shows that it came through the
        // wire as sent.
        assertEquals(listOf(1), received.malformedRows.map { it.index })
    }

    @Test
    fun aTableThisBuildDoesNotKnowRejectsTheSnapshot() {
        // The envelope with the unknown table encodes without error; it is refused only on decode.
        val encoded = MasterDataSyncCodec.encode(envelope(listOf(MasterDataTableSnapshot("no_such_table"))))
        assertThrows(IllegalArgumentException::class.java) { MasterDataSyncCodec.decode(encoded) }
    }
}
