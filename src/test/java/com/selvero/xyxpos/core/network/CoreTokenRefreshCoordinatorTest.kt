/*
 * Tests that CoreTokenRefreshCoordinator runs the refresh action once per failed token. A second
 * caller holding the same old token gets the stored new token back. A caller with an outdated
 * generation, or whose cancellation check answers true, gets null, and the action is not run.
 */
package com.selvero.xyxpos.core.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CoreTokenRefreshCoordinatorTest {

    @Test
    fun oneRefreshPerFailedTokenAndLateCallersGetTheNewOne() {
        val coordinator = CoreTokenRefreshCoordinator()
        var current: String? = "Bearer old"
        var refreshes = 0
        val startGeneration = coordinator.generation.get()
        // The action counts its runs and stores the new token with a Bearer prefix, the way an
        // access-token store would hold it.
        val refresh = { refreshes += 1; "new".also { current = "Bearer $it" } }

        val first = coordinator.refresh(startGeneration, "Bearer old", { false }, { current }, refresh, true)
        assertEquals("new", first)
        // A request that failed with the old token after the refresh gets the stored new token.
        val second = coordinator.refresh(startGeneration, "Bearer old", { false }, { current }, refresh, true)
        // The late caller receives the stored value with its Bearer prefix, not the raw value the
        // action returned, and refreshes stays at 1.
        assertEquals("Bearer new", second)
        assertEquals(1, refreshes)
    }

    @Test
    fun aStaleGenerationOrACancelledCallDoesNotRefresh() {
        val coordinator = CoreTokenRefreshCoordinator()
        val stale = coordinator.generation.get()
        coordinator.refresh(stale, "Bearer a", { false }, { "Bearer a" }, { "b" }, true)
        // Same failed token, but the generation moved on: no second refresh.
        assertNull(coordinator.refresh(stale, "Bearer a", { false }, { "Bearer a" }, { error("not called") }, true))
        // The generation is current here, but the cancellation check answers true, so refresh
        // returns null without running the action.
        assertNull(coordinator.refresh(coordinator.generation.get(), "Bearer a", { true }, { "Bearer a" }, { error("not called") }, true))
    }
}
