package com.selvero.xyxpos.core.data.member

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

/**
 * 按门店与会员合并进行中的会员资料请求。
 */
internal class MemberProfileRequestStore {
    /**
     * Requests are merged only when both shopId and memberId match.
     */
    data class CacheKey(val shopId: Long, val memberId: Long)

    class Loading {
        val result = CompletableDeferred<Any>()
        var worker: Job? = null
        var consumers: Int = 0
    }
}
