/*
 * Bundles ten setting-screen actions into one no-argument function object: invoke picks a branch
 * by classId, casts arg0 and arg1 to the types that branch expects, and reads flag as that
 * branch's switch, such as enable or disable, save or check, retry or delete. The branches toggle
 * a printer with rollback, merge a JSON goods and package payload into local data, update shop,
 * device and sync state, track the link to the selected master device, retry or delete a stored
 * print task, and save or check sync config. Most branches return Unit, but the print-task and
 * master-link branches return their own results, so their callers must read the returned Any. If
 * classId and the argument types do not match, the first cast throws ClassCastException.
 */
package com.selvero.xyxpos.setting

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.coroutine.Trace
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.goods.SingleGoodsPayload
import com.selvero.xyxpos.core.data.order.AutoTableClearCoordinator
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.network.CoreOperationException
import com.selvero.xyxpos.core.print.CorePrinterDeviceManager
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.print.execute.PrinterFailureCircuitBreaker
import com.selvero.xyxpos.core.print.persistence.PendingPrintTask
import com.selvero.xyxpos.core.print.persistence.PendingPrintTaskStore
import com.selvero.xyxpos.core.print.persistence.QueuedPrintTask
import com.selvero.xyxpos.core.print.service.CorePrintBackgroundService
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.ordersystem.device.DeviceRemoteInfo
import com.selvero.xyxpos.ordersystem.device.withUploadState
import com.selvero.xyxpos.setting.bean.SettingDeviceCardUiState
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.hjq.toast.ToastParams
import com.selvero.xyxpos.core.print.persistence.readStoredPrintTask
import java.math.BigDecimal
import retrofit2.SyncLocalConfigPrefs

/**
 * The meaning of flag, arg0 and arg1 depends entirely on classId. Branches 0 to 9 each have their
 * own case, and every other classId falls into the else branch.
 */
class SettingActivityLambda50(
    val flag: Boolean,
    val arg0: Any?,
    val arg1: Any?,
    val classId: Int,
) : () -> Any {
    /**
     * Both secondary constructors only reorder their arguments into the primary one, so callers
     * may put flag second, third or first and get the same object.
     */
    constructor(arg0: Any?, arg1: Any?, flag: Boolean, classId: Int) : this(flag, arg0, arg1, classId)

    constructor(arg0: Any?, flag: Boolean, arg1: Any?, classId: Int) : this(flag, arg0, arg1, classId)

    override fun invoke(): Any {
        when (classId) {
            0 -> {
                val p0 = arg0 as SettingActivity
                val p1 = arg1 as SettingDeviceCardUiState
                val p2 = flag
                // Returns early when the card's device is no longer in the list or the printer's
                // output type may not be managed, so a stale card changes nothing.
                val printerDevice = p0.printerDevices.firstOrNull { it.id == p1.deviceId } ?: return Unit
                if (!p0.canManagePrinter(printerDevice.outputType)) return Unit
                // The token is captured before launching so that the coroutine can run the save
                // inside ShopDataScope.withUnchanged for the same scope.
                val scope = ShopDataScope.captureToken()
                // The old list is kept so that a failed save can restore it whole. For example, if
                // device 3 was switched off and the write fails, the list with device 3 still on
                // comes back.
                val previousPrinterDevices = p0.printerDevices
                val nextPrinterDevices = previousPrinterDevices.map { config ->
                    if (config.id == p1.deviceId) config.copy(enabled = p2) else config
                }
                // The new list is applied before persistence finishes, so the switch moves at
                // once.
                p0.printerDevices = nextPrinterDevices
                Trace.launchIsolated(p0.lifecycleScope) {
                    // 保存失败时把开关回滚到修改前的列表
                    runCatching {
                        ShopDataScope.withUnchanged(scope) {
                            CorePrinterDeviceManager.updateDeviceEnabled(p0, p1.deviceId, p2)
                        }
                    }.onSuccess { persisted ->
                        if (!persisted) {
                            // A false result from updateDeviceEnabled is treated like a failure
                            // and also restores the earlier list.
                            p0.printerDevices = previousPrinterDevices
                        }
                    }.onFailure {
                        // On an exception the list is restored first, and getOrThrow then
                        // rethrows, so the failure still reaches the launched job.
                        p0.printerDevices = previousPrinterDevices
                    }.getOrThrow()
                }
                return Unit
            }

            1 -> {
                val p0 = arg0 as ToastParams
                val p1 = arg1 as JSONObject
                val p2 = flag
                val typeInfo = p0.objectPart(p1, "typeInfo")
                val suppliesInfo = p0.objectPart(p1, "suppliesInfo")
                // When objectPart gives null, a key that exists but is unusable yields an empty
                // object, so nothing is read for it. A key that is missing entirely falls back to
                // the top-level object.
                val goodsInfo = p0.objectPart(p1, "goodsInfo") ?: if (p1.containsKey("goodsInfo")) JSONObject() else p1
                val packageInfo = p0.objectPart(p1, "packageInfo")
                    ?: if (p1.containsKey("packageInfo")) JSONObject() else p1
                // Each lookup table is read from its section key paired with a top-level key. The
                // linked map keeps this insertion order, which the cleanup at the end walks in
                // reverse.
                val fields = linkedMapOf(
                    "goodsCategories" to p0.read(typeInfo to "goodsCategories", p1 to "goodsCategories"),
                    "goodsUnits" to p0.read(typeInfo to "units", p1 to "goodsUnits"),
                    "labels" to p0.read(typeInfo to "labels", p1 to "labels"),
                    "practiceCategories" to p0.read(typeInfo to "practiceCategories", p1 to "practiceCategories"),
                    "ingredientCategories" to p0.read(typeInfo to "ingredientCategories", p1 to "ingredientCategories"),
                    "goodsSpecifications" to p0.read(suppliesInfo to "goodsSpecifications", p1 to "goodsSpecifications"),
                    "goodsPractices" to p0.read(suppliesInfo to "goodsPractices", p1 to "goodsPractices"),
                    "goodsIngredients" to p0.read(suppliesInfo to "goodsIngredients", p1 to "goodsIngredients"),
                )
                // Only fields present in the payload are upserted. A step that returns false marks
                // that field incomplete, which later blocks its cleanup.
                fields.forEach { (field, rows) ->
                    if (rows.present &&
                        !p0.step("upsert field=$field") { p0.upsertSimple(field, rows) }
                    ) {
                        rows.complete = false
                    }
                }
                val goodsRows = p0.read(goodsInfo to "goodsInfoList")
                val packageRows = p0.read(packageInfo to "goodsPackages", p1 to "goodsPackagesStandalone")
                // goodsMap is mutable because nested goods from package relations are added into
                // it further down.
                val goodsMap = p0.groups(goodsRows, "goods")
                val packageMap = p0.groups(packageRows, "package")
                // Builds one row set for each relation list name known to SingleGoodsPayload, all
                // read from the goods section.
                val goodsRelations = SingleGoodsPayload.relationReferences.keys.associateWith { list ->
                    p0.read(goodsInfo to list)
                }
                val firstPackageRows = p0.read(packageInfo to "assPackageGoodsList")
                // Invalid package relation rows are dropped before grouping, so they never count
                // as parents or as conflicts.
                firstPackageRows.values.removeAll { p0.isInvalidRelation(it) }
                // For each relation list, rows are grouped by their goodsId parent.
                val goodsRelationParents = goodsRelations.mapValues { (field, rows) ->
                    p0.relationsByParent(rows, "goodsId", field)
                }
                val packageRelations = p0.relationsByParent(firstPackageRows, "packageId", "assPackageGoodsList")
                // Packages may also carry relation rows inline under assPackageGoodsList, and
                // these are gathered so that their embedded goods can be used as well.
                val nestedFirstPayloads = packageRows.values
                    .mapNotNull { it as? JSONObject }
                    .flatMap { payload ->
                        (payload["assPackageGoodsList"] as? JSONArray)?.toList() ?: emptyList()
                    }
                val referencedRows = firstPackageRows.values + nestedFirstPayloads
                // 未单独下发物品列表时，用套餐关联里内嵌的物品补上缺失的物品
                if (p2 && !goodsRows.present) {
                    referencedRows.forEach { (it as? JSONObject)?.get("goodsInfo")?.let { raw ->
                        val id = ToastParams.rawId(raw)
                        // A nested goods entry without a readable id is only logged through step.
                        // An id that goodsMap already holds keeps its first copy.
                        if (id == null) {
                            p0.step("nested goods raw=${JSON.toJSONString(raw)}") { }
                        } else if (!goodsMap.containsKey(id)) goodsMap[id] = mutableListOf(raw)
                    }}
                }
                // Collects ids that appear only as relation parents and have no goods row of their
                // own. For example, a goodsId seen in one relation list but absent from goodsMap
                // gets its relations applied on their own.
                val goodsAggregateKeys = goodsRelationParents.values
                    .flatMap { it.keys }
                    .distinct()
                    .filterNot { goodsMap.containsKey(it) }
                // Each relation-only goods id is applied in its own step, and any failure marks
                // goodsRows incomplete.
                goodsAggregateKeys.forEach { id ->
                    if (!p0.step("relations goodsId=$id") {
                            p0.applyRelations(goodsRows, id, goodsMap)
                        }
                    ) goodsRows.complete = false
                }
                // Does the same for packages: package ids that appear only in relations are
                // applied one by one, and a failure marks packageRows incomplete.
                packageRelations.keys.filterNot { packageMap.containsKey(it) }.forEach { id ->
                    if (!p0.step("relations packageId=$id") {
                            p0.applySimpleRelations(packageRows, id, packageMap)
                        }
                    ) packageRows.complete = false
                }

                // Conflicts are computed once, before any upsert, and the same result is passed to
                // every goods and package upsert below.
                val goodsIdConflicts = ToastParams.conflictingOwners(goodsMap, goodsRelations, goodsRelationParents)
                val packageIdConflicts = ToastParams.conflictingOwners(
                    packageMap,
                    mapOf("assPackageGoodsList" to firstPackageRows),
                    mapOf("assPackageGoodsList" to packageRelations),
                )
                // Each goods id is upserted in its own step so that one bad record fails alone. A
                // false result turns takeIf into null, and run then marks goodsRows incomplete.
                goodsMap.forEach { (id, payloads) ->
                    p0.step("goodsId=$id raw=${JSON.toJSONString(payloads)}") {
                        p0.upsertSingleGoods(
                            goodsIdConflicts, id, payloads, goodsRelations, goodsRows, goodsRelationParents,
                        )
                    }.takeIf { it }
                        ?: run { goodsRows.complete = false }
                }
                // Each package id is upserted the same way, and any failed step leaves packageRows
                // incomplete.
                packageMap.forEach { (id, payloads) ->
                    p0.step("packageId=$id raw=${JSON.toJSONString(payloads)}") {
                        p0.upsertPackage(
                            packageIdConflicts, id, payloads, firstPackageRows, packageRelations, packageRows,
                        )
                    }.takeIf { it }
                        ?: run { packageRows.complete = false }
                }
                // Missing records are removed only when the list was sent and every upsert for it
                // succeeded, so a partial import does not start a deletion pass. Packages are
                // cleaned before goods.
                if (packageRows.present && packageRows.complete) {
                    p0.step("cleanup packages") { p0.removeMissing(packageRows) }
                }
                // removeMissingGoods also receives goodsMap's keys, which include ids added from
                // nested package goods.
                if (goodsRows.present && goodsRows.complete) {
                    p0.step("cleanup goods") { p0.removeMissingGoods(goodsRows, goodsMap.keys) }
                }
                // Reversal cleans the supplies tables first, then ingredient, practice, label,
                // unit and category tables, each only if it was sent and fully upserted.
                fields.entries.reversed().forEach { (field, rows) ->
                    if (rows.present && rows.complete) {
                        p0.step("cleanup field=$field") { p0.removeMissingSimple(field, rows) }
                    }
                }
                return Unit
            }

            2 -> {
                val p0 = flag
                val p1 = arg0 as () -> Unit
                val p2 = arg1 as ShopDataScopeToken
                // When flag is false nothing runs. Otherwise the callback runs first, and
                // publishing the recovered local projection for the captured scope must then
                // return true, or check throws IllegalStateException.
                if (p0) {
                    p1()
                    check(OrderSyncBridge.publishRecoveredLocalProjection(p2)) {
                        "恢复后的本地页面通知未全部完成"
                    }
                }
                return Unit
            }

            3 -> {
                val p0 = arg0 as Long?
                val p1 = flag
                val p2 = arg1 as Context
                // A null shop id does nothing. With flag true the shop's persisted tasks are also
                // cleared through the application context. With false only its jobs are cancelled.
                if (p0 != null) {
                    if (p1) {
                        AutoTableClearCoordinator.cancelJobsForShop(p0)
                        AutoTableClearCoordinator.clearPersistedTasksForShop(p2.applicationContext, p0)
                    } else {
                        AutoTableClearCoordinator.cancelJobsForShop(p0)
                    }
                }
                return Unit
            }

            4 -> {
                val p0 = arg0 as DeviceControlRequestContext
                val p1 = flag
                val p2 = arg1 as SyncLeaderFenceToken
                // Throws when no role is published, or when host status or master fence differ
                // from the captured flag and token. For example, a role captured as host that is
                // now a client fails with a message carrying both sides.
                val role = p0.readPublishedRole() ?: error("Required value was null.")
                if (role.localProfile.isHost != p1 || p0.readMasterFence() != p2) {
                    error(
                        "APP_UPDATE_SOURCE_CHANGED host=${p1} token=${p0.token} " +
                            "fence=${p2} role=${role}",
                    )
                }
                return Unit
            }

            5 -> {
                val p0 = flag
                val p1 = arg0 as Context
                val p2 = arg1 as DeviceRemoteInfo
                // True stores the withUploadState copy of the device, and false removes the local
                // device by its sn.
                if (p0) DeviceBindingStore.upsertLocalDevice(p1, p2.withUploadState())
                else DeviceBindingStore.removeLocalDevice(p1, p2.sn)
                return Unit
            }

            6 -> {
                val p0 = flag
                val p1 = arg0 as String
                val p2 = arg1 as MutableState<Set<String>>
                // With flag false the selection becomes just this key. With true the key is
                // toggled: {a,b} with b gives {a}, and {a,b} with c gives {a,b,c}.
                p2.value = when {
                    !p0 -> setOf(p1)
                    p2.value.contains(p1) -> p2.value - p1
                    else -> p2.value + p1
                }
                return Unit
            }

            7 -> {
                val p0 = flag
                val p1 = arg0 as PendingPrintTask
                val p2 = arg1 as ShopDataScopeToken
                if (p0) {
                    // 重试：重置该打印机的熔断，并把已存的请求复制为新任务入队
                    val taskId = p1.taskId
                    CorePrintCoordinatorStore.get()
                    // The stored task is read under a lock on PendingPrintTaskStore, keyed by
                    // task_ plus the id for the current shop. A stored entry with a different
                    // taskId counts as missing and leads to CoreOperationException.
                    val source = synchronized(PendingPrintTaskStore) {
                        val shopId = ShopDataScope.requireCurrentShopId()
                        PendingPrintTaskStore.preferences().readStoredPrintTask("task_$taskId", shopId) { raw ->
                            PendingPrintTaskStore.parseTask(shopId, raw)
                        }?.takeIf { stored -> stored.taskId == taskId }
                    } ?: throw CoreOperationException(
                        CoreText.Resource(R.string.core_action_print_missing, emptyList()),
                        null,
                    )
                    PrinterFailureCircuitBreaker.reset(source.deviceId)
                    // The retry is queued under id retry_ plus the original id and keeps that
                    // original id. A deviceId of 0 or less is passed as null, rejection is
                    // ignored, and the enqueue result is returned.
                    return CorePrintBackgroundService.enqueue(
                        QueuedPrintTask(
                            source.shopId,
                            "retry_$taskId",
                            source.request,
                            source.deviceId.takeIf { it > 0 },
                            taskId,
                        ),
                        onRejected = { },
                    )
                }
                // Delete path: a blank id returns false without touching storage. Otherwise the
                // result of remove inside the captured scope is returned.
                val taskId = p1.taskId
                if (taskId.isBlank()) return false
                return ShopDataScope.withUnchanged(p2) { PendingPrintTaskStore.remove(taskId) }
            }

            8 -> {
                val p0 = flag
                val p1 = arg0 as BigDecimal?
                val p2 = arg1 as (BigDecimal) -> Unit
                // The callback receives the value only when flag is false and the value is not
                // null.
                if (!p0) p1?.let(p2)
                return Unit
            }

            9 -> {
                val p0 = arg0 as DeviceControlRequestContext
                val p1 = arg1 as String
                val p2 = flag
                // requireCurrent is called before any shared state is read.
                p0.requireCurrent()
                val role = p0.manager.latestRoleDecision
                // Only a non-host device whose selected master has serial p1 may change the state.
                // Otherwise false is returned and nothing is written.
                if (role == null || role.localProfile.isHost != false || role.selectedMasterPeer?.profile?.sn != p1) {
                    return false
                }
                // Holding masterCommunicationLock makes the serial, connected and snapshot-ready
                // updates one step for every other holder of that lock.
                val changed = synchronized(OrderSyncTaskService.masterCommunicationLock) {
                    // 换了主机时先重置通信与快照状态
                    if (OrderSyncTaskService.currentMasterCommunicationSn != p1) {
                        OrderSyncTaskService.currentMasterCommunicationSn = p1
                        OrderSyncTaskService.currentMasterCommunicationConnected = false
                        OrderSyncTaskService.currentMasterSnapshotReady = false
                    }
                    // Repeating the current connected value reports no change, so notification
                    // happens only on a real transition. A disconnect also clears snapshot
                    // readiness.
                    if (OrderSyncTaskService.currentMasterCommunicationConnected == p2) {
                        false
                    } else {
                        OrderSyncTaskService.currentMasterCommunicationConnected = p2
                        if (!p2) OrderSyncTaskService.currentMasterSnapshotReady = false
                        true
                    }
                }
                // The notification is sent outside the lock. It passes host false, POS and
                // non-ad-display flags taken from the local profile, the new connected value, and
                // both app versions.
                if (changed) {
                    OrderSyncBridge.notifyLocalRoleChanged(
                        false,
                        role.localProfile.deviceType == SyncDeviceType.POS,
                        p2,
                        role.localProfile.appVersion,
                        role.selectedMasterPeer?.profile?.appVersion,
                        role.localProfile.deviceType != SyncDeviceType.AD_DISPLAY,
                        false,
                    )
                }
                return changed
            }

            else -> {
                val p0 = arg0 as Context
                val p1 = flag
                val p2 = arg1 as SyncLocalDeviceConfig
                val prefs = SyncLocalConfigPrefs(p0)
                // True saves the config and throws IllegalStateException if the commit fails.
                // False does not save and instead passes the prefs and config to
                // requireCommittedRuntimeConfig.
                if (p1) {
                    check(prefs.saveCommitted(p2)) { "同步配置保存失败" }
                } else {
                    OrderSyncTaskService.requireCommittedRuntimeConfig(prefs, p2)
                }
                return Unit
            }
        }
    }
}
