/*
 * Runs named steps of an employee snapshot write for one shop scope token. It logs and collects
 * each step's ordinary exception so that later steps can still run.
 */
package com.selvero.xyxpos.core.data.staff

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

internal class EmployeeSnapshotWriter(
    internal val database: CoreRoomDatabase,
    internal val token: ShopDataScopeToken,
) {
    internal val failures = arrayListOf<Exception>()
    internal var rowCount = 0
    internal var completeSnapshot = false

    fun step(context: String, block: () -> Unit) {
        try {
            // 每一步正文都重新校验，避免旧门店员工快照在生命周期切换后继续写入。
            ShopDataScope.withUnchanged(token, block)
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general Exception catch, so cancelled work is
            // never logged or counted in failures.
            throw e
        } catch (e: Exception) {
            CoreLogger.e(
                "EmployeeInfoManager",
                "员工快照失败 shopId=${token.shopId} $context",
                e,
            )
            // Rechecks the token after logging, so a failure seen after a scope change goes
            // through this check before it is kept.
            ShopDataScope.requireUnchanged(token)
            failures += e
        }
    }
}
