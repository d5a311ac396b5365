/*
 * Checks, when invoked, that a directory read is still current. The shop scope must be unchanged,
 * and the repository's publication must be this same pool instance. Otherwise a
 * CancellationException carries a message chosen by classId, followed by the token.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.concurrent.CancellationException

class DirectoryReadGuard(
    private val token: ShopDataScopeToken,
    private val pool: ConnectionPool,
    private val classId: Int,
) : () -> Any {
    override fun invoke(): Any {
        ShopDataScope.requireUnchanged(token)
        if (DeviceDirectoryRepository.publication !== pool) {
            // The message names which directory read was invalidated.
            val message = when (classId) {
                0 -> "旧后台设备名单读取已失效 token="
                1 -> "设备目录读取期间已更新 token="
                else -> "旧设备目录读取已失效 token="
            }
            throw CancellationException(message + token)
        }
        return Unit
    }
}
