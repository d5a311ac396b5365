/*
 * Reads and writes printer device configuration and per-printer working status for the current
 * shop. Rows live in Room tables reached through printerConfigDao, and results are cached per shop
 * id in a PrinterConfigMemoryManager. Every public call starts with prepareShopScope, which
 * resolves the shop id (-1 when no shop is selected). The first time it sees a shop token, it also
 * runs the dao's legacy migration in a transaction and drops the cached entries. Reads return the
 * cached list or load from the dao, turning stored strings back into enums with fallbacks, and
 * fill the cache only if its generation has not moved. Writes convert domain objects into entities
 * and replace every row for the shop id in a transaction before updating the cache. Scope checks
 * before and after the work make a call fail rather than return or store data once the shop scope
 * has changed.
 */
package com.selvero.xyxpos.core.print.repository

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.print.model.KdsPrintAction
import com.selvero.xyxpos.core.print.model.LabelSizeSpec
import com.selvero.xyxpos.core.print.model.PaperFont
import com.selvero.xyxpos.core.print.model.PrintDispatchPolicy
import com.selvero.xyxpos.core.print.model.PrinterConnectionConfig
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterDocumentRule
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.model.PrinterHardwareSpec
import com.selvero.xyxpos.core.print.model.PrinterKitchenPrintItemsMode
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.print.model.PrinterRuntimeStatus
import com.selvero.xyxpos.core.print.model.PrinterSceneBinding
import com.selvero.xyxpos.core.print.model.PrinterSceneType
import com.selvero.xyxpos.core.print.model.ReceiptPaperWidth
import com.selvero.xyxpos.core.print.persistence.PrinterDeviceConfigEntity
import com.selvero.xyxpos.core.print.persistence.PrinterDocumentRuleEntity
import com.selvero.xyxpos.core.print.persistence.PrinterRuntimeStatusEntity
import com.selvero.xyxpos.core.print.persistence.PrinterSceneBindingEntity
import com.selvero.xyxpos.core.print.persistence.RoomPrinterConfigMapper
import com.selvero.xyxpos.core.print.repository.PrinterConfigMemoryManager.PrinterConfigMemorySnapshot

class RoomPrinterConfigRepository {

    private val database = CoreDatabaseManager.getDatabase()
    private val dao = database.printerConfigDao()
    /**
     * Cache keyed by shop id, holding device and runtime-status lists separately; its generation
     * counter is bumped on adoption so that loads already in flight do not write their results
     * back.
     */
    private val memoryManager = PrinterConfigMemoryManager()
    /**
     * Guards only the adoption and migration path in prepareShopScope; cache reads and writes use
     * memoryManager.lock instead.
     */
    private val adoptionLock = Any()

    @Volatile
    private var adoptedShopToken: ShopDataScopeToken? = null

    /**
     * Result of prepareShopScope: shopId is the key for every dao call and cache entry, and a null
     * token means the call runs without a shop (shopId -1).
     */
    private data class PreparedPrinterScope(
        val shopId: Long,
        val shopToken: ShopDataScopeToken?
    ) {
        /**
         * With a token, this delegates to ShopDataScope.requireUnchanged and returns. Without one,
         * it throws if a shop has become current since the call began, so an unscoped call cannot
         * finish under a newly selected shop.
         */
        fun requireUnchanged() {
            shopToken?.let { token ->
                ShopDataScope.requireUnchanged(token)
                return
            }
            if (ShopDataScope.currentShopIdOrNull() != null) {
                throw IllegalStateException("打印配置未绑定作用域已变化，拒绝继续读写")
            }
        }
    }

    /**
     * With no current shop it returns (-1, null) and skips migration. For a shop seen first, e.g.
     * id 42, it locks, checks the scope, and migrates inside a transaction. It then clears caches
     * for 42 and -1, checks again and records the token. Later calls with that token return early
     * without locking.
     */
    private fun prepareShopScope(): PreparedPrinterScope {
        if (ShopDataScope.currentShopIdOrNull() == null) {
            return PreparedPrinterScope(-1L, null)
        }
        val scopedToken = ShopDataScope.captureToken()
        val targetShopToken = scopedToken
        val shopId = targetShopToken.shopId
        // Fast path with no lock, safe to read because adoptedShopToken is @Volatile.
        if (adoptedShopToken == targetShopToken) {
            return PreparedPrinterScope(shopId, targetShopToken)
        }
        // 加锁串行化并发首次接管，避免兼容搬迁读写交错
        synchronized(adoptionLock) {
            // Checked again under the lock because another thread may have finished adopting this
            // token while this one waited.
            if (adoptedShopToken == targetShopToken) {
                return PreparedPrinterScope(shopId, targetShopToken)
            }
            // 先校验作用域未切换，再在事务内完成兼容搬迁
            ShopDataScope.requireUnchanged(targetShopToken)
            database.runInTransaction {
                ShopDataScope.withUnchanged(targetShopToken) {
                    dao.migrateLegacyIfNeeded(shopId)
                }
            }
            // Runs after the migration commits, so lists cached before migration are not served
            // afterwards.
            clearMemoryScopesAfterAdoption(shopId)
            // 采用完成前再次校验，避免覆盖新作用域
            ShopDataScope.requireUnchanged(targetShopToken)
            // Set only after the final check passes; if the scope changed during migration, an
            // exception leaves the token unadopted and the next call retries.
            adoptedShopToken = targetShopToken
        }
        return PreparedPrinterScope(shopId, targetShopToken)
    }


    /**
     * Rebuilds the device tree from three flat queries: rules grouped by bindingId under bindings,
     * and bindings grouped by printerId under devices. Rows whose parent id matches no loaded
     * device or binding do not appear in the result.
     */
    fun getDevices(): List<PrinterDeviceConfig> {
        val scope = prepareShopScope()
        // Called only on a cache miss.
        val loadDevices: () -> List<PrinterDeviceConfig> = {
            val deviceEntities = dao.getDevicesForDept(scope.shopId)
            val bindingEntities = dao.getBindingsForDept(scope.shopId)
            val documentRuleEntities = dao.getRulesForDept(scope.shopId)
            val rulesByBinding = documentRuleEntities.groupBy { it.bindingId }
            val bindingsByDevice = bindingEntities.groupBy { it.printerId }

            deviceEntities.map { deviceEntity ->
                val deviceBindings = bindingsByDevice[deviceEntity.id].orEmpty().map { bindingEntity ->
                    val deviceRules = rulesByBinding[bindingEntity.id].orEmpty().map { ruleEntity ->
                        PrinterDocumentRule(
                            id = ruleEntity.id,
                            bindingId = ruleEntity.bindingId,
                            documentType = ruleEntity.documentType
                                ?.takeIf(String::isNotBlank)
                                ?.let { typeName -> PrinterDocumentType.values().firstOrNull { it.name == typeName } }
                                ?: PrinterDocumentType.UNKNOWN,
                            enabled = ruleEntity.enabled,
                            copies = ruleEntity.copies,
                            priority = ruleEntity.priority
                        )
                    }
                    // Stored enum names that are null, blank or unrecognized fall back to a
                    // default: sceneType to UNKNOWN, dispatchPolicy and printItemsMode to ALL, and
                    // a rule's documentType to UNKNOWN. selectedStallIds is a JSON array whose ids
                    // of 0 or below are dropped and duplicates merged, e.g. "[3,0,3,7]" gives
                    // {3,7}. kdsPrintActions is read with valueOf, so each stored name must be a
                    // KdsPrintAction constant.
                    PrinterSceneBinding(
                        id = bindingEntity.id,
                        printerId = bindingEntity.printerId,
                        sceneType = bindingEntity.sceneType
                            ?.takeIf(String::isNotBlank)
                            ?.let { sceneName -> PrinterSceneType.values().firstOrNull { it.name == sceneName } }
                            ?: PrinterSceneType.UNKNOWN,
                        enabled = bindingEntity.enabled,
                        dispatchPolicy = bindingEntity.dispatchPolicy
                            ?.takeIf(String::isNotBlank)
                            ?.let { policyName -> PrintDispatchPolicy.values().firstOrNull { it.name == policyName } }
                            ?: PrintDispatchPolicy.ALL,
                        splitByComboItem = bindingEntity.splitByComboItem,
                        printDishCode = bindingEntity.printDishCode,
                        printItemsMode = bindingEntity.printItemsMode
                            ?.takeIf(String::isNotBlank)
                            ?.let { modeName -> PrinterKitchenPrintItemsMode.values().firstOrNull { it.name == modeName } }
                            ?: PrinterKitchenPrintItemsMode.ALL,
                        selectedStallIds = JSON.parseArray(bindingEntity.selectedStallIds, Long::class.javaObjectType)
                            .map { it!! }.filter { it > 0L }.toSet(),
                        rules = deviceRules,
                        kdsPrintActions = JSON.parseArray(bindingEntity.kdsPrintActions, String::class.java)
                            .map { value -> KdsPrintAction.valueOf(value!!) }.toSet()
                    )
                }
                // The connection is chosen by the stored type string. Any value other than usb,
                // tcp, bluetooth, serial or built_in gives Unknown, with rawType defaulting to 0;
                // a null tcpHost or serialPath becomes an empty string. Hardware other than
                // receipt or label is Unknown, and a receipt's unknown width and font become
                // UNKNOWN and MEDIUM.
                PrinterDeviceConfig(
                    id = deviceEntity.id,
                    name = deviceEntity.name,
                    enabled = deviceEntity.enabled,
                    outputType = deviceEntity.outputType
                        ?.takeIf(String::isNotBlank)
                        ?.let { typeName -> PrinterOutputType.values().firstOrNull { it.name == typeName } }
                        ?: PrinterOutputType.UNKNOWN,
                    connection = when (deviceEntity.connectionType) {
                        "usb" -> PrinterConnectionConfig.Usb(deviceEntity.usbVendorId, deviceEntity.usbProductId, deviceEntity.usbProductName, deviceEntity.connectionRawIdentifier)
                        "tcp" -> PrinterConnectionConfig.Tcp(deviceEntity.tcpHost.orEmpty(), deviceEntity.tcpPort)
                        "bluetooth" -> PrinterConnectionConfig.Bluetooth(deviceEntity.bluetoothMacAddress, deviceEntity.connectionRawIdentifier)
                        "serial" -> PrinterConnectionConfig.Serial(deviceEntity.serialPath.orEmpty(), deviceEntity.serialBaudRate)
                        "built_in" -> PrinterConnectionConfig.BuiltIn
                        else -> PrinterConnectionConfig.Unknown(deviceEntity.connectionRawType ?: 0, deviceEntity.connectionRawFeature)
                    },
                    hardware = when (deviceEntity.hardwareType) {
                        "receipt" -> PrinterHardwareSpec.Receipt(
                            paperWidth = deviceEntity.receiptPaperWidth
                                ?.takeIf(String::isNotBlank)
                                ?.let { widthName -> ReceiptPaperWidth.values().firstOrNull { it.name == widthName } }
                                ?: ReceiptPaperWidth.UNKNOWN,
                            defaultFont = deviceEntity.receiptDefaultFont
                                ?.takeIf(String::isNotBlank)
                                ?.let { fontName -> PaperFont.values().firstOrNull { it.name == fontName } }
                                ?: PaperFont.MEDIUM,
                            supportsCut = deviceEntity.supportsCut,
                            supportsCashDrawer = deviceEntity.supportsCashDrawer
                        )
                        "label" -> PrinterHardwareSpec.Label(
                            labelSize = if (deviceEntity.labelWidthMm != null && deviceEntity.labelHeightMm != null) {
                                // A label size is built only when both width and height are
                                // stored.
                                LabelSizeSpec(
                                    deviceEntity.labelGapMm,
                                    deviceEntity.labelWidthMm,
                                    deviceEntity.labelHeightMm
                                )
                            } else {
                                // Missing width or height leaves the label size null, while
                                // density, speed and gap are still copied.
                                null
                            },
                            density = deviceEntity.labelDensity,
                            speed = deviceEntity.labelSpeed,
                            gapMm = deviceEntity.labelGapMm
                        )
                        else -> PrinterHardwareSpec.Unknown
                    },
                    bindings = deviceBindings,
                    autoAssignedDeviceType = deviceEntity.autoAssignedDeviceType
                )
            }
        }
        // Generation is captured before loading. For example, if it reads 3 and an adoption moves
        // it to 4 during the load, the fresh list is returned to this caller but not cached.
        val generation = memoryManager.generation
        // 先读缓存；未命中时从库加载，仅在缓存代数未变时回填
        val loadedDevices = synchronized(memoryManager.lock) { memoryManager.values[scope.shopId]?.devices }
            ?: loadDevices().toList().let { freshDevices ->
                synchronized(memoryManager.lock) {
                    if (memoryManager.generation != generation) {
                        freshDevices
                    } else {
                        // Another thread may have cached devices while this one loaded; the cached
                        // list wins, and the copy keeps any cached runtimeStatuses.
                        memoryManager.values[scope.shopId]?.devices ?: freshDevices.also {
                            val snapshot = memoryManager.values[scope.shopId] ?: PrinterConfigMemorySnapshot(null, null)
                            memoryManager.putLocked(scope.shopId, snapshot.copy(devices = it))
                        }
                    }
                }
            }
        // Checked after loading so that data read under a shop that has since changed throws
        // instead of being returned.
        scope.requireUnchanged()
        return loadedDevices
    }

    /**
     * Same cache-then-load pattern as getDevices. Lists are sorted by printerId before caching, as
     * are the lists stored by replaceRuntimeStatuses and updateRuntimeStatus.
     */
    fun getRuntimeStatuses(): List<PrinterRuntimeStatus> {
        val scope = prepareShopScope()
        val loadRuntimeStatuses: () -> List<PrinterRuntimeStatus> = {
            dao.getRuntimeStatusesForDept(scope.shopId).map { entity ->
                PrinterRuntimeStatus(
                    entity.printerId,
                    entity.isWorking
                )
            }
        }
        // Same generation rule as getDevices: a load that overlaps an adoption is returned but not
        // cached.
        val generation = memoryManager.generation
        // 先读缓存；未命中时从库加载，仅在缓存代数未变时回填
        val loadedRuntimeStatuses = synchronized(memoryManager.lock) { memoryManager.values[scope.shopId]?.runtimeStatuses }
            ?: loadRuntimeStatuses().sortedWith(compareBy { it.printerId }).let { freshStatuses ->
                synchronized(memoryManager.lock) {
                    if (memoryManager.generation != generation) {
                        freshStatuses
                    } else {
                        memoryManager.values[scope.shopId]?.runtimeStatuses ?: freshStatuses.also {
                            val snapshot = memoryManager.values[scope.shopId] ?: PrinterConfigMemorySnapshot(null, null)
                            memoryManager.putLocked(scope.shopId, snapshot.copy(runtimeStatuses = it))
                        }
                    }
                }
            }
        scope.requireUnchanged()
        return loadedRuntimeStatuses
    }

    /**
     * validateAuthority is a caller-supplied check, run once before the entities are built and
     * twice inside the transaction, before and after the writes. An exception from it stops the
     * replacement.
     */
    fun replaceDevicesValidated(
        devices: List<PrinterDeviceConfig>,
        validateAuthority: () -> Unit
    ) {
        replaceDevicesInternal(devices, validateAuthority)
    }

    private fun replaceDevicesInternal(
        devices: List<PrinterDeviceConfig>,
        validateAuthority: () -> Unit
    ) {
        // Scope is resolved, and any migration done, before the authority check runs.
        val scope = prepareShopScope()
        validateAuthority.invoke()
        // Stall ids belonging to the shop, used to validate bindings that select specific stalls.
        val validShopStallIds = database.shopStallDao().getAll(scope.shopId).map { it.id }.toSet()
        // Only bindings in SELECTED mode are checked: their set must be non-empty and every id
        // must be positive and in this shop. With shop stalls {1,2}, the sets {2,5} and {} fail,
        // while ALL mode with {5} passes.
        val invalidSelectedStallIds = devices.flatMap { device -> device.bindings }.any { binding ->
            binding.printItemsMode == PrinterKitchenPrintItemsMode.SELECTED &&
                (
                    binding.selectedStallIds.isEmpty() ||
                        binding.selectedStallIds.any { stallId -> stallId <= 0L || stallId !in validShopStallIds }
                    )
        }
        // Throws IllegalArgumentException before any row is touched.
        require(!invalidSelectedStallIds) { "打印档口不属于当前门店或尚未选择档口" }
        
        // The connection and hardware sealed types are flattened into column groups. The type
        // strings written here are the ones getDevices switches on, and Unknown is written as
        // "unknown" and read back through the else branch.
        val deviceEntities = devices.map {
            val connectionFields = when (val connection = it.connection) {
                is PrinterConnectionConfig.Usb -> RoomPrinterConfigMapper.ConnectionFields(
                    connectionType = "usb",
                    usbVendorId = connection.vendorId,
                    usbProductId = connection.productId,
                    usbProductName = connection.productName,
                    connectionRawIdentifier = connection.rawIdentifier
                )
                is PrinterConnectionConfig.Tcp -> RoomPrinterConfigMapper.ConnectionFields(
                    connectionType = "tcp",
                    tcpHost = connection.host,
                    tcpPort = connection.port
                )
                is PrinterConnectionConfig.Bluetooth -> RoomPrinterConfigMapper.ConnectionFields(
                    connectionType = "bluetooth",
                    bluetoothMacAddress = connection.macAddress,
                    connectionRawIdentifier = connection.rawIdentifier
                )
                is PrinterConnectionConfig.Serial -> RoomPrinterConfigMapper.ConnectionFields(
                    connectionType = "serial",
                    serialPath = connection.path,
                    serialBaudRate = connection.baudRate
                )
                PrinterConnectionConfig.BuiltIn -> RoomPrinterConfigMapper.ConnectionFields(
                    connectionType = "built_in"
                )
                is PrinterConnectionConfig.Unknown -> RoomPrinterConfigMapper.ConnectionFields(
                    connectionType = "unknown",
                    connectionRawType = connection.rawType,
                    connectionRawFeature = connection.rawFeature
                )
            }
            // Enum values are stored by name, which getDevices matches by name when reading. A
            // label's width and height come only from labelSize, and its gap from gapMm.
            val hardwareFields = when (val hardware = it.hardware) {
                is PrinterHardwareSpec.Receipt -> RoomPrinterConfigMapper.HardwareFields(
                    hardwareType = "receipt",
                    receiptPaperWidth = hardware.paperWidth.name,
                    receiptDefaultFont = hardware.defaultFont.name,
                    supportsCut = hardware.supportsCut,
                    supportsCashDrawer = hardware.supportsCashDrawer
                )
                is PrinterHardwareSpec.Label -> RoomPrinterConfigMapper.HardwareFields(
                    hardwareType = "label",
                    labelWidthMm = hardware.labelSize?.widthMm,
                    labelHeightMm = hardware.labelSize?.heightMm,
                    labelGapMm = hardware.gapMm,
                    labelDensity = hardware.density,
                    labelSpeed = hardware.speed
                )
                PrinterHardwareSpec.Unknown -> RoomPrinterConfigMapper.HardwareFields(
                    hardwareType = "unknown"
                )
            }
            PrinterDeviceConfigEntity(
                id = it.id,
                deptId = ShopDataScope.currentShopIdOrNull() ?: -1L,
                name = it.name,
                enabled = it.enabled,
                outputType = it.outputType.name,
                connectionType = connectionFields.connectionType,
                usbVendorId = connectionFields.usbVendorId,
                usbProductId = connectionFields.usbProductId,
                usbProductName = connectionFields.usbProductName,
                connectionRawIdentifier = connectionFields.connectionRawIdentifier,
                tcpHost = connectionFields.tcpHost,
                tcpPort = connectionFields.tcpPort,
                bluetoothMacAddress = connectionFields.bluetoothMacAddress,
                serialPath = connectionFields.serialPath,
                serialBaudRate = connectionFields.serialBaudRate,
                connectionRawType = connectionFields.connectionRawType,
                connectionRawFeature = connectionFields.connectionRawFeature,
                hardwareType = hardwareFields.hardwareType,
                receiptPaperWidth = hardwareFields.receiptPaperWidth,
                receiptDefaultFont = hardwareFields.receiptDefaultFont,
                supportsCut = hardwareFields.supportsCut,
                supportsCashDrawer = hardwareFields.supportsCashDrawer,
                labelWidthMm = hardwareFields.labelWidthMm,
                labelHeightMm = hardwareFields.labelHeightMm,
                labelGapMm = hardwareFields.labelGapMm,
                labelDensity = hardwareFields.labelDensity,
                labelSpeed = hardwareFields.labelSpeed,
                autoAssignedDeviceType = it.autoAssignedDeviceType
            )
        }
        // Bindings from all devices go into one table; each keeps its printerId, which getDevices
        // uses to regroup them.
        val flattenedBindings = devices.flatMap { it.bindings }
        val bindingEntities = flattenedBindings.map {
            // Sorting makes the stored JSON the same for equal sets, e.g. stalls {7,3} are always
            // written as "[3,7]".
            val sortedStallIds = it.selectedStallIds.sorted()
            val sortedActions = it.kdsPrintActions.map { action -> action.name }.sorted()
            PrinterSceneBindingEntity(
                id = it.id,
                deptId = ShopDataScope.currentShopIdOrNull() ?: -1L,
                printerId = it.printerId,
                sceneType = it.sceneType.name,
                enabled = it.enabled,
                dispatchPolicy = it.dispatchPolicy.name,
                splitByComboItem = it.splitByComboItem,
                printDishCode = it.printDishCode,
                printItemsMode = it.printItemsMode.name,
                selectedStallIds = JSON.toJSONString(sortedStallIds),
                kdsPrintActions = JSON.toJSONString(sortedActions)
            )
        }
        // Rules are flattened across all bindings and regrouped by bindingId when read.
        val ruleEntities = flattenedBindings.flatMap { binding ->
            binding.rules.map {
                PrinterDocumentRuleEntity(
                    id = it.id,
                    deptId = ShopDataScope.currentShopIdOrNull() ?: -1L,
                    bindingId = it.bindingId,
                    documentType = it.documentType.name,
                    enabled = it.enabled,
                    copies = it.copies,
                    priority = it.priority
                )
            }
        }
        // Checked before opening the transaction, then again inside it before and after the
        // writes. Room's runInTransaction rolls back when its block throws, so a failed check
        // leaves the old rows in place.
        scope.requireUnchanged()
        database.runInTransaction {
            scope.requireUnchanged()
            validateAuthority.invoke()
            // A full replace: all three tables lose every row for this shop id, so the given list
            // becomes the whole configuration, and an empty list clears it.
            dao.deleteDeviceConfigs(scope.shopId)
            dao.deleteSceneBindings(scope.shopId)
            dao.deleteDocumentRules(scope.shopId)
            // Inserts are skipped for empty lists; the deletes above still apply.
            if (deviceEntities.isNotEmpty()) {
                dao.insertDeviceConfigs(deviceEntities)
            }
            if (bindingEntities.isNotEmpty()) {
                dao.insertSceneBindings(bindingEntities)
            }
            if (ruleEntities.isNotEmpty()) {
                dao.insertDocumentRules(ruleEntities)
            }
            scope.requireUnchanged()
            validateAuthority.invoke()
        }
        // After commit, the cache holds a copy of the input list rather than a reread, and any
        // cached runtime statuses are kept.
        synchronized(memoryManager.lock) {
            val snapshot = memoryManager.values[scope.shopId] ?: PrinterConfigMemorySnapshot(null, null)
            memoryManager.putLocked(scope.shopId, snapshot.copy(devices = devices.toList()))
        }
        // A change notice is published only when a shop token exists, via tryEmit inside
        // withUnchanged; unscoped replacements publish nothing.
        scope.shopToken?.let { token ->
            ShopDataScope.withUnchanged(token) {
                ShopNoticeBus.printerConfigChanged.tryEmit(
                    PrinterConfigSnapshot(token = token, devices = devices)
                )
            }
        }
    }

    /**
     * Replaces every runtime-status row for the shop id in one transaction, with the scope checked
     * once before it, then caches the input sorted by printerId.
     */
    fun replaceRuntimeStatuses(runtimeStatuses: ArrayList<PrinterRuntimeStatus>) {
        val scope = prepareShopScope()
        val runtimeStatusEntities = runtimeStatuses.map {
            PrinterRuntimeStatusEntity(
                ShopDataScope.currentShopIdOrNull() ?: -1L,
                it.printerId,
                it.isWorking
            )
        }
        scope.requireUnchanged()
        database.runInTransaction {
            dao.deleteRuntimeStatuses(scope.shopId)
            if (runtimeStatusEntities.isNotEmpty()) {
                dao.insertRuntimeStatuses(runtimeStatusEntities)
            }
        }
        synchronized(memoryManager.lock) {
            val snapshot = memoryManager.values[scope.shopId] ?: PrinterConfigMemorySnapshot(null, null)
            memoryManager.putLocked(
                scope.shopId,
                snapshot.copy(runtimeStatuses = runtimeStatuses.sortedWith(compareBy { it.printerId }))
            )
        }
    }

    /**
     * Writes one status row through dao.insertRuntimeStatus outside any transaction, then merges
     * the status into the cache if statuses are already cached.
     */
    fun updateRuntimeStatus(status: PrinterRuntimeStatus) {
        val scope = prepareShopScope()
        val statusEntity = PrinterRuntimeStatusEntity(
            ShopDataScope.currentShopIdOrNull() ?: -1L,
            status.printerId,
            status.isWorking
        )
        scope.requireUnchanged()
        dao.insertRuntimeStatus(statusEntity)
        // 仅在已缓存运行状态时合并更新，未缓存则留待下次加载
        synchronized(memoryManager.lock) {
            // Both returns leave the function with the database row written, and the next
            // getRuntimeStatuses loads it from the dao.
            val snapshot = memoryManager.values[scope.shopId] ?: return
            val cachedStatuses = snapshot.runtimeStatuses ?: return
            // Merges by printerId: a status for an already cached printer replaces it, and a new
            // printer is added. For example, cached [1, 3] updated with printer 2 becomes [1, 2,
            // 3] after sorting.
            val statusesByPrinter = cachedStatuses.associateBy { it.printerId }.toMutableMap()
            statusesByPrinter[status.printerId] = status
            memoryManager.putLocked(
                scope.shopId,
                snapshot.copy(runtimeStatuses = statusesByPrinter.values.sortedWith(compareBy { it.printerId }))
            )
        }
    }

    /**
     * Called only from prepareShopScope while adoptionLock is held, so the lock order is always
     * adoptionLock, then memoryManager.lock.
     */
    private fun clearMemoryScopesAfterAdoption(shopId: Long) {
        // 作废当前门店与未绑定作用域的缓存，并推进代数使进行中的加载不再回填
        synchronized(memoryManager.lock) {
            memoryManager.generation += 1L
            // -1 is the key that unscoped calls read and write.
            for (scopeId in longArrayOf(shopId, -1L)) {
                memoryManager.values.remove(scopeId)
            }
        }
    }
}
