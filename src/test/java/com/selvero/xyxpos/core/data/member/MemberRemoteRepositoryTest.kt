/*
 * Checks that a member balance row fetched from a stubbed backend keeps its shop, its member id
 * and its nested member. The stub is bound to the application and the order mutation authority is
 * forced to LOCAL_AUTHORITY. Both are global, so both are undone in finally.
 */
package com.selvero.xyxpos.core.data.member

import android.app.Application
import backend.ShopBackendStub
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.realdata.bindShopToBackend
import com.selvero.xyxpos.core.data.realdata.unbindShopFromBackend
import com.selvero.xyxpos.testing.onBackgroundThread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MemberRemoteRepositoryTest {

    /**
     * Job 21 (a replica's MEMBER_BUSINESS BALANCE_LIST served by the master): the master reads the
     * backend's balance rows, which name their shop deptId, their member mid and the member memUser
     * (as DeviceUnbindCoordinator.fetchMemberBalanceRecords reads the same endpoint).
     */
    @Test
    fun theMasterKeepsTheShopAndMemberOfEachBackendBalanceRow() {
        val backend = ShopBackendStub()
        // From here on, backend calls go to the stub instead of a real server.
        bindShopToBackend(RuntimeEnvironment.getApplication(), backend)
        // Local authority is forced so that this fetch is checked under that mode.
        OrderSyncBridge.orderMutationAuthorityProvider = { OrderMutationAuthorityMode.LOCAL_AUTHORITY }
        try {
            // The stub answers this path with one record. Its deptId 7, mid 42 and nested memUser
            // are the values the assertions expect to get back.
            backend.put(
                "/member/rest/mem/user/getMemBalance",
                JSON.parseObject(
                    """{"total":1,"records":[{"id":5,"deptId":7,"mid":42,"action":"IN","type":"RECHARGE",""" +
                        """"amount":10,"memUser":{"id":42,"deptId":7,"name":"Ann"}}]}""",
                ),
            )
            // runBlocking on a background thread lets the suspending fetch finish before the
            // assertions run. single() fails unless exactly one record is mapped.
            val record = onBackgroundThread {
                runBlocking { MemberRemoteRepository.fetchMemberBalanceList(1, 20, 42L, null, null, null, null) }
            }.single()
            // deptId is read into shopId, mid into memberId, and memUser into member.
            assertEquals(7L, record.shopId)
            assertEquals(42L, record.memberId)
            assertEquals("Ann", record.member?.name)
        } finally {
            // Both pieces of global state are restored, even if the fetch or an assertion throws.
            OrderSyncBridge.orderMutationAuthorityProvider = null
            unbindShopFromBackend(backend)
        }
    }
}
