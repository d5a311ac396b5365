/*
 * Turns a shared Ref into a no-argument function chosen by kind: 0 tests the manager's selected
 * master, 1 and 2 return the held String, and any other kind closes the held Selector and returns
 * Unit.
 */
package com.selvero.xyxpos.sync

import java.nio.channels.Selector
import kotlin.jvm.internal.Ref

/**
 * 工厂闭包按角标分流。
 */
class SyncManagerFactoryLambda(
    private val ref: Ref.ObjectRef<*>,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        // 选定的主机不在直连设备中时返回 true。
        0 -> {
            val m = ref.element as MasterSlaveSyncManager?
                ?: throw UninitializedPropertyAccessException("lateinit property manager has not been initialized")
            val masterSn = m.latestRoleDecision?.selectedMasterPeer?.profile?.sn
            // No selected master counts as unreachable.
            masterSn == null || masterSn !in m.directlyReachableDeviceSns()
        }
        1 -> ref.element as String?
        2 -> ref.element as String?
        // 释放 selector。
        else -> {
            (ref.element as Selector?)?.close()
            Unit
        }
    }
}
