@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

/*
 * Holds the state of AdRepository.refreshCurrentDeviceAdvertisementCache while it is suspended. On
 * resume, the incoming value is stored in result and the function is called again with this same
 * object.
 */
package com.selvero.xyxpos.ad.data

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class RefreshCurrentDeviceAdvertisementCacheContinuation(
    val repository: AdRepository,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {

    var token: ShopDataScopeToken? = null
    var label: Int = 0 // 用于状态机标记执行到哪一层
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or 0x80000000.toInt()
        // Re-enter the suspend function's state machine with this continuation.
        @Suppress("UNCHECKED_CAST")
        val resume = AdRepository::refreshCurrentDeviceAdvertisementCache
            as (AdRepository, ShopDataScopeToken?, Continuation<Any?>) -> Any?
        return resume(repository, token, this)
    }

}
