/*
 * Packs the origin check, fence token, shop token, message body and manager into a no-argument
 * function that calls validate; both classId branches make the same call.
 */
package com.selvero.xyxpos.sync.diningqueue

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import org.json.JSONObject

class DiningQueueSyncHandle2Result1(
    private val validateOrigin: () -> Unit,
    private val expected: SyncLeaderFenceToken,
    private val token: ShopDataScopeToken,
    private val body: JSONObject,
    private val manager: MasterSlaveSyncManager,
    val classId: Int
) : () -> Unit {
    /**
     * Calls validate with the arguments held since construction.
     */
    override fun invoke() {
        when (classId) {
            0 -> validate(
                validateOrigin,
                expected,
                token,
                body,
                manager,
            )
            else -> validate(
                validateOrigin,
                expected,
                token,
                body,
                manager,
            )
        }
    }
}
