/*
 * Holds the state of AdRepository.refreshCurrentDeviceAdvertisementCache while it is suspended. On
 * resume, the incoming value is stored in result and the function is called again with this same
 * object.
 */
package com.selvero.xyxpos.ad.data

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.jvm.internal.ContinuationImpl

class RefreshCurrentDeviceAdvertisementCacheContinuation(
    val repository: AdRepository,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {

    var token: ShopDataScopeToken? = null
    var label: Int = 0 // 用于状态机标记执行到哪一层
    var result: Any? = null

    override fun invokeSuspend(p0: Any?): Any? {
        this.result = p0
        this.label = this.label or 0x80000000.toInt()
        return AdRepository.refreshCurrentDeviceAdvertisementCache(repository, null, this)
    }

}
