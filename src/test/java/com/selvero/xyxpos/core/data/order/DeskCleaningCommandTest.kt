/*
 * Checks that DeskCleaningCommand survives an encode and decode through JSON, and which field
 * combinations make requireValid throw IllegalArgumentException.
 */
package com.selvero.xyxpos.core.data.order

import android.app.Application
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeskCleaningCommandTest {

    /**
     * An automatic command with no operator and no forced reset. requireValid accepts it, so each
     * rejected case below differs from it in one field.
     */
    private val command = DeskCleaningCommand("c1", 7L, "SN1", 3L, 11L, automatic = true, operatorId = null, operatorName = null, forceReset = false)

    @Test
    fun theCommandSentOverTheLanDecodesToTheSameCommand() {
        val json = JSONObject(command.encode().toString())
        // forceReset is left out of the JSON when it is false, yet decoding still returns an equal
        // command.
        assertFalse(json.has("forceReset"))
        assertEquals(command, DeskCleaningCommand.decode(json))
        // A manual command with an operator, a forced reset and a null expectedRecordId must
        // round-trip too.
        val manual = command.copy(automatic = false, operatorId = 5L, operatorName = "A", forceReset = true, expectedRecordId = null)
        assertEquals(manual, DeskCleaningCommand.decode(JSONObject(manual.encode().toString())))
    }

    @Test
    fun onlyAManualCommandWithAnOperatorMayForceAReset() {
        command.requireValid()
        // Each of these throws: forcing a reset on an automatic command, naming an operator on it,
        // an expectedRecordId of 0, and a blank source SN.
        assertRejected(command.copy(forceReset = true))
        assertRejected(command.copy(operatorName = "A"))
        assertRejected(command.copy(expectedRecordId = 0L))
        assertRejected(command.copy(sourceSn = " "))
    }

    private fun assertRejected(candidate: DeskCleaningCommand) {
        // runCatching catches any throwable. Comparing the exact class means a subclass or any
        // other exception fails the check.
        val failed = runCatching { candidate.requireValid() }.exceptionOrNull()
        assertEquals(IllegalArgumentException::class.java, failed?.javaClass)
    }
}
