package com.selvero.xyxpos.ordersystem

import android.app.Activity
import com.selvero.xyxpos.core.data.order.PeerDeviceOnlineStatus
import com.selvero.xyxpos.router.JumpCenter

/**
 * One Function1 shared by several callbacks; [classId] selects which one runs. Kinds constructed: 2
 * (the bridge's peer-online listener PosApplicationLambda0 installs), 12 (opens the settings'
 * device list from the given activity; the master-connection host's device-list action). The
 * other kinds the first commit merged here stand in PosApplicationLambda18SpareBranches (pending/).
 */
class PosApplicationLambda18(val classId: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        when (classId) {
            2 -> {
                val status = p1 as PeerDeviceOnlineStatus
                return Unit
            }
            12 -> {
                val host = p1 as Activity
                JumpCenter.dispatch(host, JumpCenter.settingActivityUri("device"), null)
                return Unit
            }
        }
        return Unit
    }
}
