/*
 * Feeds backend answer texts to parseH5ApprovalResponse and checks the outcome it reads. The
 * second argument is true for an approve request and false for a refuse request.
 */
package com.selvero.xyxpos.core.data.order

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Self-order approval: how the backend's answer to an approve or refuse request is read. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OrderApprovalManagerTest {

    @Test
    fun anAcceptedRequestTakesTheRequestedStatusAndAFinalisedDetailIsReportedAsSuch() {
        val accepted = """{"code":200,"ok":true,"msg":"","data":true}"""
        // A success with data true takes the requested status, and the outcome's flag stays false.
        assertEquals(OrderDetailAuditOutcome(OrderApprovalStatus.PASS, false), OrderApprovalManager.parseH5ApprovalResponse(accepted, true))
        assertEquals(OrderDetailAuditOutcome(OrderApprovalStatus.REFUSE, false), OrderApprovalManager.parseH5ApprovalResponse(accepted, false))
        // Refused by the backend because another device already decided: its status counts, not the request.
        val alreadyDecided = """{"code":500,"ok":false,"msg":" pass ","data":false}"""
        // The msg value " pass " gives PASS even though this request was a refusal, and the flag
        // becomes true. The surrounding spaces and lowercase do not stop the match.
        assertEquals(OrderDetailAuditOutcome(OrderApprovalStatus.PASS, true), OrderApprovalManager.parseH5ApprovalResponse(alreadyDecided, false))
    }

    @Test
    fun aRefusalWithoutAFinalStatusOrAnAnswerWithoutDataFails() {
        assertThrows(Exception::class.java) {
            // A failure whose msg names INIT, which is not a final status, throws.
            OrderApprovalManager.parseH5ApprovalResponse("""{"code":500,"ok":false,"msg":"INIT","data":false}""", true)
        }
        assertThrows(IllegalStateException::class.java) {
            // A success whose data is false throws IllegalStateException.
            OrderApprovalManager.parseH5ApprovalResponse("""{"code":200,"ok":true,"msg":"","data":false}""", true)
        }
    }
}
