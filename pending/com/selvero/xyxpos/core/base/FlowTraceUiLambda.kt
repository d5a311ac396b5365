package com.selvero.xyxpos.core.base

import com.selvero.xyxpos.core.data.member.MemberApiService
import com.selvero.xyxpos.core.data.order.H5OrderNotificationRemoteRepository
import com.selvero.xyxpos.core.network.CoreNetwork

/** 按 [kind] 分派的无参回调。 */
class FlowTraceUiLambda(
    private val kind: Int
) : () -> Any? {

    /**
     * Kinds constructed: 5 (an empty step), 19 (the member API) and 25 (the H5 order-notification
     * API). The other kinds the first commit merged here stand in FlowTraceUiLambdaSpareBranches
     * (pending/).
     */
    override fun invoke(): Any? { return when (kind) {
        5 -> {  }
        19 -> { CoreNetwork.createService(MemberApiService::class.java, CoreNetwork.defaultConfig.defaultBaseUrl) }
        25 -> { CoreNetwork.createService(H5OrderNotificationRemoteRepository.Api::class.java, CoreNetwork.defaultConfig.defaultBaseUrl) }
        else -> Unit
    } }
}
