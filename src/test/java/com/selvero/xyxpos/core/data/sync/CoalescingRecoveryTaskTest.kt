package com.selvero.xyxpos.core.data.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoalescingRecoveryTaskTest {

    @Test
    fun requestsDuringARunMergeIntoAtMostThreeRoundsThenReportExhaustion() {
        var exhausted = false
        val errors = mutableListOf<Throwable>()
        // Unconfined runs each round in the requesting thread, so the rounds happen inside request().
        val task = CoalescingRecoveryTask<Long>(
            CoroutineScope(Dispatchers.Unconfined),
            { shopId -> shopId },
            { error -> errors += error },
            { exhausted = true },
        )
        var rounds = 0
        lateinit var block: suspend () -> Any?
        block = {
            rounds++
            // Every round asks again for the same shop, so the request never settles.
            task.request(7L, {}, block)
            if (rounds == 2) error("second round fails")
        }
        task.request(7L, {}, block)

        assertEquals(3, rounds)
        assertEquals(listOf("second round fails"), errors.map { it.message })
        assertTrue(exhausted)
    }
}
