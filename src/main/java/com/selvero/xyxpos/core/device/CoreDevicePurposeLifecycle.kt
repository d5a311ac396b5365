/*
 * Keeps one process-wide device purpose snapshot tied to a shop scope token. publish swaps it
 * inside ShopDataScope.withUnchanged and then calls each registered listener with the old and new
 * snapshot. current() hides a snapshot whose token no longer matches the current scope. Listeners
 * are keyed by string, so registering again under the same key replaces the earlier listener.
 */
package com.selvero.xyxpos.core.device

import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/** 维护当前设备的用途快照，并在发布新用途时通知监听者 */
object CoreDevicePurposeLifecycle {
    val listeners = ConcurrentHashMap<String, (CoreDevicePurposeSnapshot?, CoreDevicePurposeSnapshot?) -> Unit>()

    /**
     * Volatile lets readers on other threads see the newest snapshot.
     */
    @Volatile
    private var snapshot: CoreDevicePurposeSnapshot? = null
    /**
     * Each publish increments sequence, so repeating the same type and token still yields a
     * distinct revision.
     */
    private var sequence = 0L

    /** 快照所属门店范围仍是当前范围时才返回 */
    fun current(): CoreDevicePurposeSnapshot? {
        val current = snapshot ?: return null
        return current.takeIf { it.token == ShopDataScope.captureTokenOrNull() }
    }

    /** 仅在当前用途为用餐叫号时返回快照 */
    fun capture(): CoreDevicePurposeSnapshot? = current()
        ?.takeIf { it.type == BackendDeviceType.DINING_QUEUE }

    fun publish(type: BackendDeviceType, token: ShopDataScopeToken) {
        val (old, new) = ShopDataScope.withUnchanged(token) {
            val previous = snapshot
            val next = CoreDevicePurposeSnapshot(token, type, ++sequence)
            snapshot = next
            previous to next
        }
        // A failing listener is logged and the loop moves on to the rest.
        for ((key, listener) in listeners) {
            try {
                listener(old, new)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                CoreLogger.e("DevicePurpose", "用途展示清理失败 listener=$key old=$old new=$new", e)
            }
        }
    }
}
