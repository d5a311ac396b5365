package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.order.PeerDeviceOnlineStatus

/**
 * One Function1 shared by several callbacks; [classId] selects which one runs. Kind constructed: 2
 * (the bridge's peer-online listener PosApplicationLambda0 installs). The other kinds the first
 * commit merged here stand in PosApplicationLambda18SpareBranches (pending/).
 */
class PosApplicationLambda18(val classId: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        when (classId) {
            2 -> {
                val status = p1 as PeerDeviceOnlineStatus
                return Unit
            }
        }
        return Unit
    }
}
