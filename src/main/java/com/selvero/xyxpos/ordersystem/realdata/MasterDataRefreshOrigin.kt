/*
 * Holds the request, role decision and coroutine context captured when a master-data refresh
 * started. validate re-reads the published role and throws CancellationException when the work no
 * longer belongs to that identity, including when reading the role fails with
 * IllegalStateException.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * 主数据刷新协程的原始来源。
 *
 * 执行前用当前发布的角色重新验证一次原始身份。
 */
internal class MasterDataRefreshOrigin(
    val request: DeviceControlRequestContext,
    val role: SyncRoleDecision,
    val execution: CoroutineContext,
) {
    /**
     * 原始角色中本机是否为主机。
     */
    val isHost: Boolean = requireNotNull(role.localProfile.isHost)

    /**
     * 重新确认原始身份仍然是当前发布的身份，否则以取消异常结束。
     */
    fun validate() {
        val request = request
        // The captured context's cancellation is checked first, so an already cancelled job stops
        // before the role is read.
        execution.ensureActive()
        val current = try {
            request.readPublishedRole()
        } catch (error: IllegalStateException) {
            // initCause keeps the read failure attached for logging.
            throw CancellationException("主数据刷新原来源已失效 token=${request.token}").apply { initCause(error) }
        }

        val originalProfile = role.localProfile
        val currentProfile = current?.localProfile
        val originalMaster = role.selectedMasterPeer?.profile
        val currentMaster = current?.selectedMasterPeer?.profile
        // The identity is stale if the current role is null or not ready, or if any of these
        // differ: local serial, host flag, device type or master-since time, or the selected
        // master's serial or master-since time. For example, the same device losing host status
        // changes isHost and cancels the refresh.
        if (current == null ||
            !current.ready ||
            currentProfile?.sn != originalProfile.sn ||
            currentProfile.isHost != originalProfile.isHost ||
            currentProfile.deviceType != originalProfile.deviceType ||
            currentProfile.masterSinceMillis != originalProfile.masterSinceMillis ||
            currentMaster?.sn != originalMaster?.sn ||
            currentMaster?.masterSinceMillis != originalMaster?.masterSinceMillis
        ) {
            throw CancellationException(
                "主数据刷新原角色已变化 token=${request.token} original=$role current=$current",
            )
        }
    }
}
