/*
 * Helpers for after-login setup that read or change shop data only while the shop data scope still
 * matches the token captured at the start. They load staff login sessions and refund audits, and
 * drop a printer from the print coordinator, checking the token between reading and applying.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderRefundAuditStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosStaffLoginSession
import com.selvero.xyxpos.core.data.staff.StaffLoginSessionRegistry
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.print.execute.PrinterFailureCircuitBreaker

/** 判断传入的作用域代数是否已不同于初始化时的代数 */
internal fun scopeGenerationChanged(initializationToken: ShopDataScopeToken): suspend (Long) -> Boolean =
    { generation -> generation != initializationToken.generation }

/** 读取店铺的员工登录会话，以及 24 小时内被移除的会话记录 */
internal fun loadStaffLoginSessionState(
    initializationToken: ShopDataScopeToken,
    requestShopId: Long
): Pair<Map<String, PosStaffLoginSession>, Map<String, Long>> {
    val sessionsKey = StaffLoginSessionRegistry.databaseSessionsKey(requestShopId)
    val removedSessionsKey = StaffLoginSessionRegistry.databaseRemovedSessionsKey(requestShopId)
    // Both keys are fetched in one batch and mapped key to value, so a key with no stored row is
    // simply absent from the map.
    val storedValues = CoreDatabaseManager.database.coreKeyValueDao()
        .getByKeys(listOf(sessionsKey, removedSessionsKey))
        .associateBy({ it.key }, { it.value })
    // The scope is checked after the database read and before any decoding, so rows read for a
    // shop that is no longer current are not decoded.
    ShopDataScope.requireUnchanged(initializationToken)
    // A missing row decodes as an empty list, rows from other shops are filtered out, and sessions
    // are keyed by sn, where a later duplicate sn replaces an earlier one.
    val sessions = StaffLoginSessionRegistry.decodeRows(
        storedValues[sessionsKey] ?: "[]",
        StaffLoginSessionRegistry.databaseSessionsKey(requestShopId)
    ) { it.shopId == requestShopId }
        .associateBy { it.sn }
    // 仅保留 24 小时内移除的会话
    val removedSessions = StaffLoginSessionRegistry.decodeRemovedSessions(
        requestShopId,
        storedValues[removedSessionsKey] ?: "[]"
    ).filter { System.currentTimeMillis() - it.value <= 86_400_000L }
    // A removal stamped 25 hours ago gives 90,000,000 ms, above 86,400,000, so it is dropped;
    // either map may be empty.
    return Pair(sessions, removedSessions)
}

/** 在店铺作用域未变化时读取退款审核记录 */
internal fun loadRefundAuditsWithinScope(initializationToken: ShopDataScopeToken, requestShopId: Long) =
    ShopDataScope.withUnchanged(initializationToken) {
        OrderRefundAuditStore.loadForShop(requestShopId, initializationToken)
    }

/** 移除指定打印机的设备配置与运行状态，并重置其故障熔断 */
internal fun removePrinterFromCoordinator(initializationToken: ShopDataScopeToken, printerId: Long) {
    val coordinator = CorePrintCoordinatorStore.get()
    // The same check is handed to the validated device replacement and run again before the
    // statuses change.
    val requireScopeUnchanged = { ShopDataScope.requireUnchanged(initializationToken) }
    // Holding the coordinator's lock keeps the device list, the runtime statuses and the breaker
    // reset together as one step for other code that locks it.
    synchronized(coordinator) {
        val repository = coordinator.repository
        // If no device has this id, the filtered list equals the current one.
        repository.replaceDevicesValidated(
            repository.getDevices().filterNot { it.id == printerId },
            requireScopeUnchanged
        )
        // This runs after the devices were replaced, so a scope change in between stops the status
        // update.
        requireScopeUnchanged()
        val statusRepository = coordinator.repository
        statusRepository.replaceRuntimeStatuses(
            statusRepository.getRuntimeStatuses().filterNot { it.printerId == printerId }
        )
        // The breaker is cleared inside the same lock once the printer's status entries are gone.
        PrinterFailureCircuitBreaker.reset(printerId)
    }
}
