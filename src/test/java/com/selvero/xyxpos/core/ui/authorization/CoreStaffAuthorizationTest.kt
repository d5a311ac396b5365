package com.selvero.xyxpos.core.ui.authorization

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import com.selvero.xyxpos.core.data.permission.PosPermissionSnapshot
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.ordersystem.advertisement.R
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Job 28 (staff authorisation with the 6-digit short password): an action a page dispatches waits
 * for an approver; a wrong short password is refused and cleared, the right one lets the action run
 * once under the approver's grant.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreStaffAuthorizationTest {

    @After
    fun tearDown() {
        PosRolePermissionRepository.publish(PosPermissionSnapshot())
        ShopInfoManager.boundShopIdProvider = null
    }

    @Test
    fun anActionRunsOnlyAfterTheApproverEntersTheRightShortPassword() {
        ShopInfoManager.boundShopIdProvider = { 7L }
        val token = ShopDataScope.captureTokenOrNull()!!
        // The stored short password is the MD5 hex of the six digits.
        val hash = MessageDigest.getInstance("MD5").digest("246810".toByteArray()).joinToString("") { "%02x".format(it) }
        val manager = PosStaffAccount(
            id = 5L, name = "Mia", avatarText = "M", role = "manager", avatarStartColor = 0L, avatarEndColor = 0L,
            jobNumber = "", phone = "", shortPassword = hash, roleId = 2L,
        )
        PosRolePermissionRepository.publish(
            PosPermissionSnapshot(token, accountsById = mapOf(5L to manager), roles = mapOf(2L to setOf("pos_refund"))),
        )
        // As BasePosActivity builds it on a page that is not a staff terminal.
        val dispatcher = CoreAuthorizedActionDispatcher({ false }, { false }, { false })
        var runs = 0
        dispatcher.run("pos_refund") { runs++ }
        val request = dispatcher.pending!!
        assertEquals(listOf(manager), PosRolePermissionRepository.peek().approvers("pos_refund"))

        // The dialog's state once Mia is picked, and its check after each sixth digit.
        val password = mutableStateOf("")
        val completed = mutableStateOf(false)
        val error = mutableStateOf<Int?>(null)
        val approver = mutableStateOf<Long?>(null)
        val check = CoreStaffAuthorizationPinCheck(
            request.code, request.context.token, request.context.sessionId.orEmpty(), password, mutableStateOf(5L),
            completed, false, request.context.operatorId == null, false, mutableStateOf({ dispatcher.cancel() }),
            error, approver,
        )
        password.value = "135791"
        check()
        assertEquals(R.string.core_authorization_pin_failed, error.value)
        assertEquals("", password.value)
        assertFalse(completed.value)

        password.value = "246810"
        check()
        assertTrue(completed.value)
        dispatcher.authorize(request, approver.value)
        assertEquals(1, runs)
        assertNull(dispatcher.pending)
    }
}
