package com.selvero.xyxpos.core.diningqueue

import android.app.Application
import backend.ShopBackendStub
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.realdata.bindShopToBackend
import com.selvero.xyxpos.core.data.realdata.unbindShopFromBackend
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.testing.onBackgroundThread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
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

    /** Job 13: the page's config refresh stores the queue rules and groups saved on the backend. */
    @Test
    fun theRefreshStoresTheQueueConfigSavedOnTheBackend() {
        val stored = refreshFromBackend()
        assertEquals("001", stored.rules.startNumber)
        assertEquals(setOf("S", "M", "L"), stored.groups.map { it.prefix }.toSet())
    }

    /**
     * The fetched groups are kept by party size, the order the issue rule's fallback reads: with
     * prefixes S, M and L (which sort as L, M, S), ten guests still get the large group.
     */
    @Test
    fun aPartyLargerThanEveryGroupGetsTheLargestFetchedGroup() {
        assertEquals("L", refreshFromBackend().groupForIssue(10, selfService = false)?.prefix)
    }

    /** Groups S (1-2), M (3-4) and L (5-8) on the backend, fetched by the config refresh and read back. */
    private fun refreshFromBackend(): DiningQueueConfig {
        val backend = ShopBackendStub()
        bindShopToBackend(RuntimeEnvironment.getApplication(), backend)
        // The application's start wires the mutation origin; a plain Application has none.
        OrderSyncBridge.captureMutationExecutionOrigin = { {} }
        try {
            backend.put("/business/rest/app/queueSetting", JSON.parseObject("""{"deptId":7,"startNumber":"001","timeZone":"UTC"}"""))
            val groups = listOf("S" to (1 to 2), "M" to (3 to 4), "L" to (5 to 8)).mapIndexed { index, (prefix, size) ->
                """{"deptId":7,"id":${index + 1},"deskModelId":10,"name":"$prefix","prefix":"$prefix","minPeople":${size.first},"maxPeople":${size.second}}"""
            }
            backend.put(
                "/business/rest/app/queueConfig/page",
                JSON.parseObject("""{"total":3,"pages":1,"current":1,"records":[${groups.joinToString(",")}]}"""),
            )
            return onBackgroundThread {
                runBlocking { DiningQueueConfigManager.refresh(ShopDataScope.captureToken()) }
                DiningQueueConfigManager.read(CoreDatabaseManager.getDatabase(), 7L)!!
            }
        } finally {
            OrderSyncBridge.captureMutationExecutionOrigin = null
            unbindShopFromBackend(backend)
        }
    }
}
