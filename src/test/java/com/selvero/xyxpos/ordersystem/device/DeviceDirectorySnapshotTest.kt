/*
 * Checks the shop's master device directory snapshot: create builds it for a shop and a leader
 * serial, json and decode carry it through JSON, and devices reports each member's online and
 * local state. decode refuses a snapshot named for another leader, or one whose records string was
 * altered. create refuses a member list whose host is not the leader.
 */
package com.selvero.xyxpos.ordersystem.device

import android.app.Application
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceDirectorySnapshotTest {
    /**
     * Only the serial, the host flag and the unbind-pending flag vary between members.
     */
    private fun device(sn: String, host: Boolean, unbindPending: Boolean = false) =
        CoreDeviceRuntimeInfo(sn, 5L, "Till $sn", "CASHIER", "10.0.0.5", host, false, false, unbindPending)

    @Test
    fun theMasterDirectoryTravelsAsJsonAndOnlyReachableMembersShowOnline() {
        val snapshot = create(7L, 3L, "POS-1", listOf(device("KDS-2", false), device("POS-1", true), device("AD-3", false, unbindPending = true)))
        val received = decode(JSONObject(snapshot.json().toString()), 7L, "POS-1", 3L)
        assertEquals(snapshot, received)
        // KDS-2 is this device, and POS-1 and AD-3 are directly reachable; the list comes back
        // ordered by serial. KDS-2 shows online although it is not in the reachable set.
        val devices = received.devices(localSn = "KDS-2", directLanSns = setOf("POS-1", "AD-3"))
        assertEquals(listOf("AD-3", "KDS-2", "POS-1"), devices.map { it.sn })
        // A member pending unbind is never online, even when reachable.
        assertEquals(listOf(false, true, true), devices.map { it.isOnline })
        assertEquals(listOf(false, true, false), devices.map { it.isLocal })
    }

    @Test
    fun aSnapshotOfAnotherLeaderOrWithAlteredRecordsIsRejected() {
        val json = JSONObject(create(7L, 3L, "POS-1", listOf(device("POS-1", true))).json().toString())
        assertThrows(IllegalArgumentException::class.java) { decode(json, 7L, "POS-9", 3L) }
        // Changing one name in the records string, with nothing else updated, is enough for decode
        // to refuse it.
        json.put("records", json.getString("records").replace("Till POS-1", "Renamed"))
        assertThrows(IllegalArgumentException::class.java) { decode(json, 7L, "POS-1", 3L) }
        // Exactly one host, and it must be the leader.
        assertThrows(IllegalArgumentException::class.java) { create(7L, 3L, "POS-1", listOf(device("POS-1", false))) }
    }
}
