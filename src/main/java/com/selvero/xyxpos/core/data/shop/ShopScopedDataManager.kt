/*
 * Clears, rebuilds and deletes local data that belongs to the currently bound shop, across the
 * Room database, SharedPreferences and in-memory caches held by other singletons. Each public
 * operation builds an ordered list of named steps and passes it to runCacheSteps. runCacheSteps
 * captures one ShopDataScope token, runs every step inside withUnchanged(token) and sends each
 * failure, with the step name, to SyncEventLedger. clearShopData deletes one shop's rows directly
 * with SQL in a single transaction. cleanupBoundShopMutationLocked and withCleanupDatabase run
 * that deletion inside a ShopDataScope binding-generation block and then record in
 * DeviceBindingStore that the shop's rebind cleanup is done.
 */
package com.selvero.xyxpos.core.data.shop

import android.content.Context
import com.selvero.xyxpos.core.coroutine.WindowCompat
import androidx.room.RoomDatabase
import com.selvero.xyxpos.sync.core.Trace
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.businesstime.ShopBusinessTimeRepository
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettingsStore
import com.selvero.xyxpos.core.data.handover.ShiftCashStore
import com.selvero.xyxpos.core.data.order.OrderReceiveSourcePreferenceStore
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.StaffLoginSessionRegistry
import com.selvero.xyxpos.core.cache.CoreCacheWarmupCoordinator
import com.selvero.xyxpos.core.ui.topbar.PosTopBarSharedStateStore
import com.selvero.xyxpos.core.util.ADManagerUtil
import com.selvero.xyxpos.core.util.DeskInfoUtil
import kotlinx.coroutines.runBlocking
import com.selvero.xyxpos.core.data.goods.GoodsInfoManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.staff.EmployeeInfoManager
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.data.staff.StaffLoginMessageCodec
import com.selvero.xyxpos.core.data.sync.ShopSyncCredentialsStore
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.data.sync.SyncIsolatedRecordsException
import com.selvero.xyxpos.core.kds.KdsNotice
import com.selvero.xyxpos.core.kds.KdsStationSettingsStore
import com.selvero.xyxpos.core.print.persistence.PendingPrintTaskStore
import com.selvero.xyxpos.core.print.persistence.PrintQueueTaskStore
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.core.util.initializeAfterLogin
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore

/**
 * A named cache step; the name is what SyncEventLedger.recordStep receives when the step fails,
 * and the lambda's result is discarded.
 */
private typealias CacheStep = Pair<String, () -> Any?>

/**
 * 按当前门店作用域刷新和清理本机缓存数据。
 */
object ShopScopedDataManager {
    // Desk tables; refreshMasterDataCachesForTables accepts these names and, when any of them
    // appears, refreshes the desk query cache.
    private val DESK_CACHE_TABLE_NAMES = setOf(
        "desk_area",
        "desk_model",
        "desk_info",
    )
    private val ADVERTISEMENT_TABLE_NAMES = setOf("ad_plan", "ad_material")
    private val SHOP_CACHE_TABLE_NAMES = setOf(
        "core_key_value",
        "shop_info",
        "shop_note",
        "shop_payee_bill",
        "shop_stall",
        "pay_channel",
        "shop_pay_channel",
        "mem_recharge_setting",
        "shop_scan_config",
        "shop_erase_config",
        "shop_additional_fee",
        "shop_tax_fee",
        "shop_service_fee",
        "shop_cash_denomination",
    )
    private val GOODS_CACHE_TABLE_NAMES = setOf(
        "goods_category",
        "goods_unit",
        "goods_label",
        "goods_info",
        "goods_package",
        "goods_specification",
        "goods_practice_category",
        "goods_practice",
        "goods_ingredient_category",
        "goods_ingredient",
        "ass_goods_specification",
        "ass_goods_practice",
        "ass_goods_ingredient",
        "ass_package_goods",
        "ass_goods_label",
    )
    // Union of every table name that refreshMasterDataCachesForTables accepts, kept in insertion
    // order; duplicates collapse. employee_user and goods_inventory appear only here and each
    // triggers its own refresh step.
    private val MASTER_DATA_TABLE_NAMES = linkedSetOf(
        *SHOP_CACHE_TABLE_NAMES.toTypedArray(),
        *GOODS_CACHE_TABLE_NAMES.toTypedArray(),
        *DESK_CACHE_TABLE_NAMES.toTypedArray(),
        *ADVERTISEMENT_TABLE_NAMES.toTypedArray(),
        "employee_user",
        "goods_inventory",
    )

    // Wipes every Room table first, then clears the credential caches and the control preferences
    // while holding controlSnapshotLock, so other code that takes that lock never sees a
    // half-cleared state.
    fun clearBindingTables(database: CoreRoomDatabase) {
        database.clearAllTables()
        synchronized(ShopSyncCredentialsStore.controlSnapshotLock) {
            ShopSyncCredentialsStore.cache.clear()
            ShopSyncCredentialsStore.controlCache.clear()
            // commit() writes synchronously and returns false on failure; check then throws
            // IllegalStateException, and uncommittedControlSnapshots is left as it was.
            check(ShopSyncCredentialsStore.controlPreferences().edit().clear().commit()) {
                "清除旧绑定通信凭据快照失败"
            }
            ShopSyncCredentialsStore.uncommittedControlSnapshots.clear()
        }
    }

    // continueOnFailure goes straight to runCacheSteps. clearLocalConfiguration gates the steps
    // that erase persisted settings, while the resets of purely in-memory state run either way.
    fun clearCommittedRuntime(
        database: CoreRoomDatabase,
        checkoutDeviceId: Long?,
        afterLogoCleanup: (() -> Unit)? = null,
        continueOnFailure: Boolean = false,
        clearLocalConfiguration: Boolean = true,
    ) {
        // Throws before any step runs if the application context was never prepared.
        val context = CoreDatabaseManager.applicationContext
            ?: throw IllegalStateException("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
        // A null shop id marks "no shop scope"; the steps guarded by hasShopScope then leave that
        // shop's preference files alone.
        val shopId = ShopDataScope.currentShopIdOrNull()
        val hasShopScope = shopId != null
        // Steps run in list order, so logo cleanup comes first and the order-cache reset comes
        // last.
        val steps = listOf(
            "logoCleanup" to {
                afterLogoCleanup?.invoke()
            },
            "autoClear" to {
                if (clearLocalConfiguration) SettingSnapshotStore.cleanupExpiredLocalData(checkoutDeviceId, context)
            },
            "tableArea" to {
                if (clearLocalConfiguration) TableDisplayAreaSettingsStore.clearUnchecked(context)
            },
            "orderFlow" to {
                if (clearLocalConfiguration) {
                    // With no bound shop the token is null, and the tables and order-flow settings
                    // are not cleared.
                    val generation = ShopDataScope.captureTokenOrNull()
                    if (generation != null) {
                        // runClearTransaction receives a barrier that waits for OrderSyncRuntime
                        // readers, plus the clear itself, which is wrapped in
                        // withUnchanged(generation) so it only runs if the shop scope still
                        // matches the captured token.
                        val readBarrier = { OrderSyncRuntime.awaitReaders() }
                        val clearGeneration = {
                            ShopDataScope.withUnchanged(generation) {
                                database.clearAllTables()
                                ShopOrderFlowSettingsStore.clearUnchecked()
                            }
                        }
                        // The label carries the token and the database's identity hash so the
                        // tracked work can be told apart per database instance.
                        CoreAppUpdateBusinessWork.track("shop-transaction token=$generation database=${System.identityHashCode(database)}") {
                            OrderSyncRuntime.runClearTransaction(
                                database = database,
                                token = generation,
                                readBarrier = readBarrier,
                                transaction = clearGeneration,
                            )
                        }
                    }
                }
                // Reload runs on every path, including when nothing was cleared, so in-memory
                // order-flow settings always match what is stored.
                ShopOrderFlowSettingsStore.reload()
            },
            "online" to {
                synchronized(OrderReceiveSourcePreferenceStore.memoryManager.pendingLock) {
                    OrderReceiveSourcePreferenceStore.memoryManager.pending.clear()
                }
            },
            "kdsSettings" to {
                // Resets KDS stall binding to "all" and drops the bound stall list. apply() writes
                // asynchronously, and the revision is bumped after the edit is queued.
                if (hasShopScope && clearLocalConfiguration) {
                    KdsStationSettingsStore.stationPreferences(context).edit()
                        .putString("stall_binding_mode", "all")
                        .remove("bound_stall_ids")
                        .apply()
                    KdsStationSettingsStore.revision.incrementAndGet()
                }
            },
            "kdsRegistry" to {
                if (hasShopScope && clearLocalConfiguration) {
                    // captureToken is safe here because hasShopScope was checked. The registry
                    // file name embeds the shop id, for example shop 42 gives
                    // "kds_system_work_registry_42".
                    val token = ShopDataScope.captureToken()
                    val preferences = context.applicationContext
                        .getSharedPreferences("kds_system_work_registry_${token.shopId}", Context.MODE_PRIVATE)
                    synchronized(KdsNotice.registryLock) {
                        val editor = preferences.edit().remove("devices")
                        // The removal is only applied if the shop scope has not changed since the
                        // token was captured.
                        ShopDataScope.withUnchanged(token) { editor.apply() }
                    }
                }
            },
            "pickup" to { PickupNumberManager.reset(checkoutDeviceId, context) },
            "printQueue" to {
                if (hasShopScope && clearLocalConfiguration) {
                    synchronized(PrintQueueTaskStore) {
                        // commit() runs under the store's monitor, so the queue file is empty
                        // before another holder of that monitor reads it.
                        PrintQueueTaskStore.preferences().edit().clear().commit()
                    }
                }
            },
            "printPending" to {
                if (hasShopScope && clearLocalConfiguration) {
                    synchronized(PendingPrintTaskStore) {
                        // 只有持久化清除成功后才发布空列表
                        if (PendingPrintTaskStore.preferences().edit().clear().commit()) {
                            PendingPrintTaskStore._pendingTasks.value = emptyList()
                        }
                    }
                } else {
                    // Without a shop scope or config clearing, only the in-memory list is emptied
                    // and the persisted tasks stay.
                    synchronized(PendingPrintTaskStore) {
                        PendingPrintTaskStore._pendingTasks.value = emptyList()
                    }
                }
            },
            "paymentSessions" to {
                if (hasShopScope && clearLocalConfiguration) {
                    synchronized(PayStatus) {
                        // Clears the payment session preferences of the current shop only.
                        PayStatus.preferences(ShopDataScope.requireCurrentShopId()).edit().clear().apply()
                    }
                }
            },
            "inventoryDirty" to {
                if (hasShopScope && clearLocalConfiguration) {
                    // The dirty-inventory monitor is cleared only inside the scope captured on the
                    // previous line.
                    val token = ShopDataScope.captureToken()
                    ShopDataScope.withUnchanged(token) {
                        GoodsInventoryManager.clearDirtyMonitorUnchecked(token)
                    }
                }
            },
            "staffAccounts" to {
                if (clearLocalConfiguration) {
                    synchronized(EmployeeInfoManager.publicationLock) {
                        // Under publicationLock the current read sequence is marked as cleared and
                        // the snapshot is dropped, both in one critical section.
                        EmployeeInfoManager.clearedSequence = EmployeeInfoManager.readSequence.get()
                        EmployeeInfoManager.snapshot = null
                    }
                    // finally makes sure the login-staff memory cache is cleared even when the
                    // snapshot commit check throws.
                    try {
                        val snapshotLock = StaffLoginMessageCodec.snapshotLock
                        synchronized(snapshotLock) {
                            // JVM monitors are reentrant, so the inner block on the same lock
                            // re-enters it without blocking.
                            synchronized(snapshotLock) {
                                StaffLoginMessageCodec.clearRevision += 1L
                                StaffLoginMessageCodec.memorySnapshot = null
                            }
                            // The context is read again here; a missing context throws, and the
                            // finally block still runs.
                            val applicationContext = CoreDatabaseManager.applicationContext
                                ?: throw IllegalStateException("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
                            // A false result from the synchronous commit becomes an
                            // IllegalStateException carrying the message below.
                            check(
                                applicationContext
                                    .getSharedPreferences("pos_staff_account_snapshot", Context.MODE_PRIVATE)
                                    .edit()
                                    .clear()
                                    .commit()
                            ) { "清除旧绑定登录员工快照失败" }
                        }
                    } finally {
                        PosStaffSession.clearLoginStaffAccountsCache()
                    }
                } else PosStaffSession.clearLoginStaffAccountsCache()
            },
            "staffSession" to { PosStaffSession.clearCurrentLoginSessionCache() },
            "staffRegistry" to { StaffLoginSessionRegistry.clearUnchecked() },
            "approvals" to { OrderApproveQueueManager.clearQueue() },
            "warmup" to {
                synchronized(CoreCacheWarmupCoordinator.scheduleLock) {
                    // Cancels the pending early staff-snapshot warmup under scheduleLock so no new
                    // job can be scheduled in between.
                    CoreCacheWarmupCoordinator.earlyStaffSnapshotJob?.cancel()
                    CoreCacheWarmupCoordinator.earlyStaffSnapshotJob = null
                }
            },
            "notes" to { ShopInfoManager.clearShopNotes() },
            "promotions" to { ShopInfoManager.clearPromotions() },
            "payments" to { ShopInfoManager.paymentMethodCacheShopId = null },
            "customerDisplay" to { ADManagerUtil.scopedCache = null },
            "topBar" to { PosTopBarSharedStateStore.update { it.copy(avatarText = "", avatarUrl = null) } },
            "masterData" to {
                // With a shop, caches are rebuilt from the database. Without one, they are only
                // cleared, and continueOnFailure = true lets the nested batch run with a null
                // token.
                if (hasShopScope) refreshMasterDataCaches(database)
                else runCacheSteps(listOf(
                    "businessTime" to { ShopBusinessTimeRepository.initServiceTime() },
                    "shiftCash" to { ShiftCashStore.clearMemoryCache() },
                    "shift" to { PosShiftSession.shiftRecordsCache.clear() },
                    "shop" to { ShopInfoManager.clear() },
                    "staff" to { EmployeeInfoManager.clear() },
                    "permissions" to { PosRolePermissionRepository.clear() },
                    "goods" to { GoodsInfoManager.clear() },
                    "inventory" to { GoodsInventoryManager.clear() },
                    "desks" to { synchronized(DeskInfoUtil.cacheLock) { DeskInfoUtil.cachedDeskSnapshot = null } },
                    "advertisement" to { ADManagerUtil.scopedCache = null },
                ), continueOnFailure = true)
            },
            "orders" to { synchronized(OrderUtil.cacheLock) { OrderUtil.resetCacheLocked(0L) } },
        )
        // With continueOnFailure false, runCacheSteps takes its token through captureToken whether
        // or not a shop is bound.
        runCacheSteps(steps, continueOnFailure)
    }

    /**
     * 刷新主数据、登录员工和本机订单；各步骤独立执行，失败汇总后一并抛出。
     */
    suspend fun refreshLocalBusinessCaches(database: CoreRoomDatabase, refreshOrders: Boolean) {
        // One token is shared by all three steps and by the error callback, so every step checks
        // against the same shop scope.
        val token = ShopDataScope.captureToken()
        val failures = mutableListOf<Exception>()
        // The masterData step passes false, so its nested runCacheSteps captures a fresh token
        // with captureToken.
        val steps = listOf<Pair<String, suspend () -> Unit>>(
            "masterData" to suspend { runCacheSteps(businessMasterDataCacheSteps(database), false) },
            "loginStaff" to suspend { PosStaffSession.loadLoginStaffAccounts(forceRefresh = true); Unit },
            "orders" to suspend { OrderUtil.initializeAfterLogin(refreshOrders) },
        )
        WindowCompat.runIndependentRecoverySteps(
            steps.map { (name, step) ->
                name to suspend {
                    // An empty withUnchanged block works as a guard: the step starts only if the
                    // scope still matches the token.
                    ShopDataScope.withUnchanged(token) {}
                    step()
                }
            },
            { error: Exception -> ShopDataScope.withUnchanged(token) { failures += error } },
        )
        // No failures means a normal return. Otherwise the first failure becomes the cause and the
        // rest are suppressed, for example three failures give count=3, one cause and two
        // suppressed exceptions.
        failures.firstOrNull()?.let { first ->
            throw SyncIsolatedRecordsException("同步存在未完成的独立记录 count=${failures.size}", first).also { summary ->
                failures.drop(1).forEach(summary::addSuppressed)
            }
        }
    }

    // Runs the shared business steps, then refreshes the advertisement cache and deletes all
    // stored payee-bill logos, all in one runCacheSteps batch.
    fun refreshMasterDataCaches(database: CoreRoomDatabase) {
        val steps = listOf(
            "advertisement" to { ADManagerUtil.refreshCache(database) },
            "logo" to { ShopPayeeBillLogoStore.deleteAll() },
        )
        runCacheSteps(businessMasterDataCacheSteps(database) + steps, false)
    }

    // Maps changed table names to the smallest set of refresh steps. The step order is fixed by
    // the code, not by the input order; for example {"goods_unit", "shop_info"} gives shop, then
    // goods.
    fun refreshMasterDataCachesForTables(tableNames: LinkedHashSet<String>, database: CoreRoomDatabase) {
        require(tableNames.isNotEmpty()) { "局域网主数据缓存刷新缺少表名" }
        // Any name outside MASTER_DATA_TABLE_NAMES, or an empty set, throws
        // IllegalArgumentException before a single step runs.
        val unknownTables = tableNames.filterNot { it in MASTER_DATA_TABLE_NAMES }
        require(unknownTables.isEmpty()) { "局域网主数据缓存刷新包含未知表: $unknownTables" }
        val token = ShopDataScope.captureToken()
        val steps = mutableListOf<CacheStep>()
        // core_key_value is also a shop-cache table, so it adds both the businessTime and the shop
        // steps.
        if ("core_key_value" in tableNames) {
            steps += "businessTime" to { ShopBusinessTimeRepository.initServiceTime() }
        }
        if (tableNames.any { it in SHOP_CACHE_TABLE_NAMES }) {
            steps += "shop" to { ShopInfoManager.refreshCacheFromDatabase(database) }
        }
        if ("employee_user" in tableNames) {
            steps += "staff" to {
                ShopDataScope.withUnchanged(token) { EmployeeInfoManager.refreshCache(database, token) }
            }
        }
        if (tableNames.any { it in GOODS_CACHE_TABLE_NAMES }) {
            steps += "goods" to {
                ShopDataScope.withUnchanged(token) { GoodsInfoManager.prepareCache(database, token, useWhenFresh = false) }
            }
        }
        if ("goods_inventory" in tableNames) {
            steps += "inventory" to {
                ShopDataScope.withUnchanged(token) { GoodsInventoryManager.refreshCache(database, token) }
            }
        }
        if (tableNames.any { it in DESK_CACHE_TABLE_NAMES }) {
            steps += "desks" to { synchronized(DeskInfoUtil.cacheLock) { DeskInfoUtil.refreshDeskQueryCacheLocked(token.shopId) } }
        }
        if (tableNames.any { it in ADVERTISEMENT_TABLE_NAMES }) {
            steps += "advertisement" to { ADManagerUtil.refreshCache(database) }
        }
        // shop_payee_bill adds the shop refresh and the logo deletion.
        if ("shop_payee_bill" in tableNames) {
            steps += "logo" to { ShopPayeeBillLogoStore.deleteAll() }
        }
        runCacheSteps(steps, false)
    }

    // The token is captured when the list is built, not when a step runs. runCacheSteps captures
    // its own token later, and the staff, goods and inventory steps check against both.
    private fun businessMasterDataCacheSteps(database: CoreRoomDatabase): List<CacheStep> {
        val token = ShopDataScope.captureToken()
        return listOf(
            "businessTime" to { ShopBusinessTimeRepository.initServiceTime() },
            "shiftCash" to { ShiftCashStore.clearMemoryCache() },
            "shift" to { PosShiftSession.shiftRecordsCache.clear() },
            "shop" to { ShopInfoManager.refreshCacheFromDatabase(database) },
            "staff" to {
                ShopDataScope.withUnchanged(token) { EmployeeInfoManager.refreshCache(database, token) }
            },
            "permissions" to { runBlocking { PosRolePermissionRepository.initializeFromDatabase() } },
            "goods" to {
                ShopDataScope.withUnchanged(token) { GoodsInfoManager.prepareCache(database, token, useWhenFresh = false) }
            },
            "inventory" to {
                ShopDataScope.withUnchanged(token) { GoodsInventoryManager.refreshCache(database, token) }
            },
            "desks" to { synchronized(DeskInfoUtil.cacheLock) { DeskInfoUtil.refreshDeskQueryCacheLocked(token.shopId) } },
        )
    }

    // continueOnFailure decides only how the token is captured: nullable with captureTokenOrNull,
    // or required with captureToken.
    private fun runCacheSteps(
        steps: List<CacheStep>,
        continueOnFailure: Boolean = false,
    ) {
        // 同一缓存刷新批次只捕获一次 token，每个步骤都复用它。
        val token = if (continueOnFailure) {
            // 允许当前没有绑定门店作用域。
            ShopDataScope.captureTokenOrNull()
        } else {
            ShopDataScope.captureToken()
        }
        Trace.runIndependentSyncSteps(
            steps.map { (name, step) ->
                name to {
                    // With no token, the step runs unguarded. Unit turns the step's Any? result
                    // into the Unit that Trace expects.
                    if (token != null) ShopDataScope.withUnchanged(token) { step() } else step()
                    Unit
                }
            },
            { name, error -> SyncEventLedger.recordStep(token, name, error) },
        )
    }

    /**
     * Deletes the rows of a shop the device no longer serves: every row of a table keyed by
     * dept_id, and the shop's own shop_info row, in one transaction.
     */
    fun clearShopData(database: RoomDatabase, shopId: Long) {
        // Zero or negative ids throw before the database is touched.
        require(shopId > 0L) { "清理旧店铺数据缺少有效店铺编号" }
        val db = database.openHelper.writableDatabase
        // runInTransaction commits all deletes together or rolls them all back if any statement
        // throws.
        database.runInTransaction {
            val tables = ArrayList<String>()
            // Lists the table names from sqlite_master, excluding the internal sqlite, Room and
            // Android tables.
            db.query(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' " +
                    "AND name NOT LIKE 'room_%' AND name NOT LIKE 'android_%'"
            ).use { cursor -> while (cursor.moveToNext()) tables += cursor.getString(0) }
            tables.forEach { table ->
                val hasDeptId = db.query("PRAGMA table_info(`$table`)").use { cursor ->
                    val nameIndex = cursor.getColumnIndexOrThrow("name")
                    var found = false
                    while (!found && cursor.moveToNext()) found = cursor.getString(nameIndex) == "dept_id"
                    found
                }
                // The shop id is bound as a parameter; the table name comes from sqlite_master and
                // is quoted with backticks.
                if (hasDeptId) db.execSQL("DELETE FROM `$table` WHERE dept_id = ?", arrayOf<Any>(shopId))
            }
            // shop_info is also deleted by its id column, whether or not it has a dept_id column.
            db.execSQL("DELETE FROM shop_info WHERE id = ?", arrayOf<Any>(shopId))
        }
    }

    /**
     * Rebind cleanup of one earlier shop: its rows are deleted within the binding generation, then
     * the shop is marked cleaned in the binding store. A failed clear leaves the shop pending.
     */
    fun cleanupBoundShopMutationLocked(context: Context, shopId: Long, expectedBindingGeneration: Long) {
        // An exception from clearShopData propagates from here, so the binding store is never
        // updated.
        withCleanupDatabase(expectedBindingGeneration) { database -> clearShopData(database, shopId) }
        ShopDataScope.withActiveBindingGeneration(expectedBindingGeneration) {
            DeviceBindingStore.completeRebindCleanup(context, shopId)
        }
    }

    /** 先打开可写数据库，再在当前绑定代次内执行清理。 */
    fun withCleanupDatabase(timeoutMillis: Long, block: (RoomDatabase) -> Unit) {
        // Reading writableDatabase opens the database before the binding-generation block, so
        // opening happens before, not inside, that block.
        val database = CoreDatabaseManager.getDatabase()
        database.openHelper.writableDatabase
        ShopDataScope.withActiveBindingGeneration(timeoutMillis) { block(database) }
    }
}
