package com.selvero.xyxpos.core.diningqueue

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DiningQueueConfigTest {

    private val rules = DiningQueueRules(1L, "1", emptySet(), null, emptySet(), "UTC", null, "", "")
    private val small = DiningQueueGroup(1L, 10L, "Small", "A", 1, 2, emptySet())
    private val large = DiningQueueGroup(2L, 11L, "Large", "B", 3, 4, emptySet())
    private val config = DiningQueueConfig(rules, listOf(small, large))

    @Test
    fun guestsGetTheirGroupOrTheNextLargerOne() {
        assertEquals(small, config.groupForIssue(2, selfService = false))
        assertEquals(large, config.groupForIssue(3, selfService = false))
        // Six guests fit no group: staff get the largest one, self-service gets none.
        assertEquals(large, config.groupForIssue(6, selfService = false))
        assertNull(config.groupForIssue(6, selfService = true))
        assertNull(config.groupForIssue(0, selfService = false))
    }
}
