package com.selvero.xyxpos.core.base

import com.selvero.xyxpos.core.data.goods.GoodsManageApiService
import com.selvero.xyxpos.core.data.handover.HandoverApiService
import com.selvero.xyxpos.core.data.member.MemberApiService
import com.selvero.xyxpos.core.data.order.H5OrderNotificationRemoteRepository
import com.selvero.xyxpos.core.network.CoreNetwork

/** 按 [kind] 分派的无参回调。 */
class FlowTraceUiLambda(
    private val kind: Int
) : () -> Any? {

    /**
     * Kinds constructed: 5 and 8 (empty steps), 9, 15, 19 and 25 (the goods, handover, member and
     * H5 order-notification APIs). The other kinds the first commit merged here stand in
     * FlowTraceUiLambdaSpareBranches (pending/).
     */
    override fun invoke(): Any? { return when (kind) {
        // An empty block yields Unit, the same as kind 8.
        5 -> {  }
        8 -> { Unit }
        9 -> { CoreNetwork.createService(GoodsManageApiService::class.java, CoreNetwork.defaultConfig.defaultBaseUrl) }
        15 -> { CoreNetwork.createService(HandoverApiService::class.java, CoreNetwork.defaultConfig.defaultBaseUrl) }
        19 -> { CoreNetwork.createService(MemberApiService::class.java, CoreNetwork.defaultConfig.defaultBaseUrl) }
        25 -> { CoreNetwork.createService(H5OrderNotificationRemoteRepository.Api::class.java, CoreNetwork.defaultConfig.defaultBaseUrl) }
        else -> Unit
    } }
}
