/*
 * Declares a key made of a shop data scope token and sn, and a slot holding a job and one pending
 * suspend action.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.Job

class StaffSessionExchangeQueue {
    data class Key(
        val token: ShopDataScopeToken,
        val sn: String,
    )

    class Slot {
        var job: Job? = null
        var next: (suspend () -> Unit)? = null
    }
}
