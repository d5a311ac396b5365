/*
 * Stores and checks one shop's order-process upload state in Room: order links, upload tasks, the
 * boundaries that group tasks behind a business receipt, and backend acknowledgements of order
 * revisions. mergeImportedPersistence checks that every row belongs to the shop and inserts links
 * and acknowledgements. It then validates and stores boundaries, then checks and merges tasks
 * against those boundaries, and last releases the boundaries already marked as
 * dependency-confirmed. Releasing a boundary sets its confirmed flag and moves its waiting tasks
 * to PENDING. confirmBoundaryDependenciesInTransaction does this only once each required order
 * revision is acknowledged, either directly or through a voided-order snapshot, and
 * exportForOrders reads the same tables back as one snapshot per order.
 */
package com.selvero.xyxpos.core.data.order

import android.database.sqlite.SQLiteException

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import java.util.concurrent.CancellationException

@Dao
abstract class OrderProcessPersistenceDao {

    /**
     * An exception that escapes this method rolls back the whole import. This covers Errors,
     * cancellations and SQLite failures such as an ABORT conflict. Other exceptions only skip the
     * boundary or task being handled and are logged.
     */
    @Transaction
    open fun mergeImportedPersistence(
        deptId: Long,
        links: List<OrderProcessOrderLinkEntity>,
        boundaries: List<OrderProcessUploadBoundaryEntity>,
        tasks: List<OrderProcessUploadTaskEntity>,
        backendAcknowledgements: List<OrderBackendAcknowledgementEntity>
    ) {
        // The shop scope check runs before any rows are read, and again before each failure is
        // logged.
        ShopDataScope.requireUnchanged(deptId)
        // The merge refuses every row at once if any link, boundary, task or acknowledgement
        // carries another deptId; no partial import happens in that case.
        require(
            links.none { it.deptId != deptId } &&
            boundaries.none { it.deptId != deptId } &&
            tasks.none { it.deptId != deptId } &&
            backendAcknowledgements.none { it.deptId != deptId }
        )
        // If a process id appears twice among the tasks, it is looked up only once.
        val taskEventIds = tasks.map { it.processId }.distinct()
        // Holds the ids of this shop's ORDER_PROCESS rows whose own id or child id is in the
        // chunk. A task passes the later check only when its processId is itself one of these
        // returned ids.
        val importedEventIds = taskEventIds.chunked(SQLITE_VARIABLE_CHUNK_SIZE)
            .flatMap { chunk -> getProcessParentIds(deptId, chunk) }
            .toHashSet()
        // The map starts with the stored tasks. It is updated as tasks are inserted or merged, so
        // a later duplicate in the same import merges against the newer value, and the release
        // pass sees the final rows.
        val existingTasksByProcess = taskEventIds.chunked(SQLITE_VARIABLE_CHUNK_SIZE)
            .flatMap { chunk -> getTasksForProcesses(deptId, chunk) }
            .associateBy { it.processId }
            .toMutableMap()
        // associateBy keeps the last incoming task per process id.
        val incomingTasksByProcess = tasks.associateBy { it.processId }
        // The task boundary ids are included so that a task can resolve a boundary that is already
        // stored but absent from this import.
        val boundaryIds = (
            boundaries.map { it.boundaryId } +
                tasks.mapNotNull { it.boundaryId }
            ).distinct()
        val existingBoundaries = boundaryIds.chunked(SQLITE_VARIABLE_CHUNK_SIZE)
            .flatMap { chunk -> getBoundariesByIds(deptId, chunk) }
            .associateBy { it.boundaryId }
            .toMutableMap()

        // Links and acknowledgements are not wrapped in runCatching. A duplicate key fails the
        // ABORT insert with a SQLiteException, which rolls back the whole merge.
        links.forEach { insertLinkRow(it) }
        backendAcknowledgements.forEach { recordBackendConfirmation(it) }

        // A boundary that fails any check maps to null and is left out of mergedBoundaries. The
        // tasks that reference it are then rejected as well.
        val mergedBoundaries = boundaries.mapNotNull { incoming ->
            runCatching {
                require(
                    incoming.boundaryId.isNotBlank() &&
                        incoming.ownerSn.isNotBlank() &&
                        incoming.businessReceipt.isNotBlank()
                )
                require(
                    incoming.boundaryType in setOf(
                        "SETTLE",
                        "CANCEL_ORDER",
                        "RETURN_ORDER",
                        "DESK_CLOSED"
                    )
                )
                // Each element goes through toString().toLong(), so a non-numeric entry throws
                // NumberFormatException. That exception is logged, and the boundary is skipped.
                val dependencyProcessIds = JSON.parseArray(incoming.processIdsJson)
                    .map { it.toString().toLong() }
                // The frozen process list must be non-empty, positive and free of duplicates. For
                // example, [3, 3] fails here.
                require(
                    dependencyProcessIds.isNotEmpty() &&
                        !dependencyProcessIds.any { it <= 0L } &&
                        dependencyProcessIds.distinct().size == dependencyProcessIds.size
                )
                // The parsed result is discarded. The call is made only so that malformed
                // dependencies throw, and the boundary is then skipped.
                Toaster.parseOrderProcessBoundaryDependencies(
                    incoming.requiredOrderRevisionsJson,
                    incoming.boundaryType
                )
                // A desk-closed boundary must name exactly one process; single() throws on zero or
                // on more than one.
                if (incoming.boundaryType == "DESK_CLOSED") {
                    val processId = dependencyProcessIds.single()
                    require(processId in importedEventIds) {
                        "导入空桌关闭边界缺少同店事件"
                    }
                    // The task from this import takes precedence over the stored one when both
                    // exist for the process.
                    val representativeTask = incomingTasksByProcess[processId]
                        ?: existingTasksByProcess[processId]
                        ?: throw IllegalArgumentException("Required value was null.")
                    validateImportedDeskClosure(incoming, representativeTask)
                }
                // An already stored boundary is not rewritten. The incoming copy must match it,
                // and it still counts as merged.
                existingBoundaries[incoming.boundaryId]?.let { existing ->
                    requireSameOrderProcessBoundary(existing, incoming)
                    return@runCatching incoming
                }
                // The boundary is also put into the map after its insert. A later duplicate
                // boundary id is then compared rather than inserted twice, and the task pass can
                // find it.
                val created = incoming.copy()
                insertBoundaryRow(created)
                existingBoundaries[incoming.boundaryId] = created
                incoming
            }.getOrElse { error ->
                if (error is CancellationException) {
                    throw error
                }
                // Only ordinary exceptions are absorbed. Errors and SQLiteException propagate and
                // abort the transaction.
                if (error !is Exception || error is SQLiteException) {
                    throw error
                }
                ShopDataScope.requireUnchanged(deptId)
                Toaster.logSyncFailure(
                    "OrderProcessPersistence",
                    "订单副本流水责任无效 shopId=$deptId",
                    JSON.toJSONString(incoming),
                    error
                )
                null
            }
        }
        // Example: for incoming boundaries {A, B}, if B fails validation the set is {B}. Any task
        // bound to B is then rejected even when a stored B exists.
        val projectedMissingBoundaryIds = boundaries.map { it.boundaryId }.toHashSet() -
            mergedBoundaries.map { it.boundaryId }.toHashSet()

        // Tasks are checked after the boundaries, so a task can bind to a boundary inserted
        // earlier in this same call.
        tasks.forEach { incoming ->
            runCatching {
                require(incoming.processId > 0L)
                require(incoming.transport == "PROCESS")
                require(
                    incoming.state in setOf(
                        "LOCAL",
                        "WAITING_DEPENDENCY",
                        "PENDING",
                        "IN_FLIGHT",
                        "ACKNOWLEDGED",
                        "NEEDS_REVIEW"
                    )
                )
                // An owner serial is required for every state except NEEDS_REVIEW.
                require(
                    incoming.state == "NEEDS_REVIEW" ||
                        !incoming.ownerSn.isNullOrBlank()
                )
                if (incoming.state == "ACKNOWLEDGED") {
                    require(incoming.acknowledgedAtMillis != null)
                }
                require(incoming.attemptCount >= 0)
                // This uses check, so a missing process raises IllegalStateException. That is
                // still an Exception, so it is logged and the task is skipped.
                check(incoming.processId in importedEventIds) {
                    "导入流程责任缺少同店事件"
                }
                incoming.boundaryId?.let { boundaryId ->
                    require(boundaryId !in projectedMissingBoundaryIds) {
                        "导入流程责任对应的边界存在冲突"
                    }
                    // The boundary comes from the map, meaning either a stored row or one accepted
                    // above.
                    val boundary = requireNotNull(existingBoundaries[boundaryId]) {
                        "导入流程责任缺少成功业务边界"
                    }
                    // The task must be one of the boundary's frozen processes. It must also carry
                    // the same type and owner, plus a request payload and digest.
                    val dependencyProcessIds = JSON.parseArray(boundary.processIdsJson)
                        .map { it.toString().toLong() }
                    require(
                        incoming.processId in dependencyProcessIds &&
                            incoming.boundaryType == boundary.boundaryType &&
                            incoming.ownerSn == boundary.ownerSn &&
                            !incoming.requestPayload.isNullOrBlank() &&
                            !incoming.requestDigest.isNullOrBlank()
                    )
                } ?: require(
                    incoming.state in setOf(
                        "LOCAL",
                        "NEEDS_REVIEW"
                    )
                )
                val existing = existingTasksByProcess[incoming.processId]
                if (existing == null) {
                    insertTaskRow(incoming)
                    existingTasksByProcess[incoming.processId] = incoming
                } else {
                    val merged = mergeOrderProcessUploadTask(existing, incoming)
                    // The row is written only when the merge changes something. An identical merge
                    // result costs no update.
                    if (merged != existing) {
                        updateImportedTaskRow(merged)
                        existingTasksByProcess[incoming.processId] = merged
                    }
                }
            }.onFailure { error ->
                if (error is CancellationException) {
                    throw error
                }
                if (error !is Exception || error is SQLiteException) {
                    throw error
                }
                ShopDataScope.requireUnchanged(deptId)
                Toaster.logSyncFailure(
                    "OrderProcessPersistence",
                    "订单副本流水责任无效 shopId=$deptId",
                    JSON.toJSONString(incoming),
                    error
                )
            }
        }

        // Only boundaries that arrive already marked confirmed are released here. The others keep
        // their tasks waiting.
        mergedBoundaries.filter { it.dependenciesConfirmed }.forEach { boundary ->
            runCatching {
                if (boundary.boundaryType == "DESK_CLOSED") {
                    // The process list was checked to hold exactly one id when this boundary was
                    // merged.
                    val processId = JSON.parseArray(boundary.processIdsJson)
                        .single()
                        .toString()
                        .toLong()
                    // The task is read from the updated map, so it reflects the task inserted or
                    // merged in this import.
                    val closeTask = requireNotNull(existingTasksByProcess[processId]) {
                        "导入空桌关闭边界缺少冻结任务"
                    }
                    validateImportedDeskClosure(boundary, closeTask)
                    // A desk-closed boundary is released directly, with its creation time used as
                    // the release time.
                    releaseConfirmedBoundary(
                        boundary,
                        boundary.createdAtMillis
                    )
                } else {
                    // Other types go through the acknowledgement check. The boundary's creation
                    // time is passed as nowMillis, so released tasks get that time as their next
                    // attempt time.
                    confirmBoundaryDependenciesInTransaction(
                        deptId = deptId,
                        nowMillis = boundary.createdAtMillis,
                        boundaryId = boundary.boundaryId
                    )
                }
            }.getOrElse { error ->
                if (error is CancellationException) {
                    throw error
                }
                if (error !is Exception || error is SQLiteException) {
                    throw error
                }
                ShopDataScope.requireUnchanged(deptId)
                Toaster.logSyncFailure(
                    "OrderProcessPersistence",
                    "订单副本流水责任无效 shopId=$deptId",
                    JSON.toJSONString(boundary),
                    error
                )
            }
        }
    }

    /**
     * 校验导入边界与其流程责任一致；任一责任不可证明时抛出异常，调用方整笔跳过该边界。
     */
    private fun validateImportedDeskClosure(
        boundary: OrderProcessUploadBoundaryEntity,
        task: OrderProcessUploadTaskEntity
    ) {
        // The record id, order id and receipt are read once here and checked below.
        val deskRecordId = task.recordId
        val originOrderId = task.orderId
        val businessReceipt = boundary.businessReceipt
        val boundaryType = boundary.boundaryType
        // The task must belong to the same shop, boundary, type and owner as the boundary it is
        // checked against.
        require(
            task.deptId == boundary.deptId &&
                task.boundaryId == boundary.boundaryId &&
                task.boundaryType == boundaryType &&
                task.ownerSn == boundary.ownerSn
        ) { "流程责任与成功边界归属不一致" }
        require(
            boundaryType in setOf(
                "SETTLE",
                "CANCEL_ORDER",
                "RETURN_ORDER",
                "DESK_CLOSED"
            ) && businessReceipt.isNotBlank()
        ) { "流程缺少有效业务成功凭据" }
        // A null list or a null or non-numeric element throws IllegalArgumentException instead of
        // being dropped.
        val dependencyProcessIds = (JSON.parseArray(boundary.processIdsJson)
            ?: throw IllegalArgumentException("流程成功边界缺少事件清单"))
            .map { it?.toString()?.toLongOrNull() ?: throw IllegalArgumentException("流程边界事件身份无效") }
        require(
            dependencyProcessIds.isNotEmpty() && dependencyProcessIds.none { it <= 0L } &&
                dependencyProcessIds.distinct().size == dependencyProcessIds.size &&
                task.processId in dependencyProcessIds
        ) { "流程不属于边界冻结的事件清单" }
        // The revisions are parsed as an object keyed by order id. For example, {"7":"3"} becomes
        // 7 to 3, while a non-numeric key or value throws.
        val dependencies = (JSON.parseObject(boundary.requiredOrderRevisionsJson)
            ?: throw IllegalArgumentException("流程成功边界缺少订单版本"))
            .map { (orderId, revision) ->
                orderId.toLongOrNull()?.let {
                    it to (revision?.toString()?.toIntOrNull()
                        ?: throw IllegalArgumentException("流程依赖订单版本无效"))
                }
                    ?: throw IllegalArgumentException("流程依赖订单身份无效")
            }
            .toMap()
        // A desk-closed flow must have no order dependencies and no order, and it must point at a
        // positive desk record.
        if (boundaryType == "DESK_CLOSED") {
            require(dependencies.isEmpty() && originOrderId == null && (deskRecordId ?: 0L) > 0L) {
                "空桌关闭流程必须仅关联真实开桌记录"
            }
        } else {
            // Other types need at least one dependency, with positive order ids and non-negative
            // revisions.
            require(
                dependencies.isNotEmpty() && dependencies.all { it.key > 0L && it.value >= 0 }
            ) { "流程成功边界没有有效订单依赖" }
            // When the task has an origin order, that order must be one of the boundary's
            // dependencies.
            require(originOrderId == null || originOrderId in dependencies) { "流程原始订单缺少成功边界依赖" }
        }
        // The receipt must be "DESK_CLOSED:<recordId>:" followed by a non-blank suffix. For record
        // 42, "DESK_CLOSED:42:x" passes and "DESK_CLOSED:42:" fails.
        val deskClosureReceipt = "DESK_CLOSED:$deskRecordId:"
        require(
            businessReceipt.startsWith(deskClosureReceipt) &&
                businessReceipt.substring(deskClosureReceipt.length).isNotBlank()
        ) { "导入空桌关闭凭据与冻结开桌记录不一致" }
    }

    /**
     * This can be called repeatedly. It changes nothing until every dependency is met, and after
     * that the release only affects tasks still waiting.
     */
    fun confirmBoundaryDependenciesInTransaction(
        deptId: Long,
        nowMillis: Long,
        boundaryId: String?
    ) {
        ShopDataScope.requireUnchanged(deptId)
        // An unknown boundary id is ignored without error.
        val boundary = getBoundary(deptId, boundaryId) ?: return
        val boundaryType = boundary.boundaryType
        // The result is a map from order id to required revision.
        val dependencies = Toaster.parseOrderProcessBoundaryDependencies(
            boundary.requiredOrderRevisionsJson,
            boundaryType
        )
        if (boundaryType == "DESK_CLOSED") {
            // This list is not chunked, so it relies on desk-closed boundaries holding one process
            // each.
            val closeProcessIds = JSON.parseArray(boundary.processIdsJson).map { it.toString().toLong() }
            val closeTasks = getTasksForProcesses(
                deptId,
                closeProcessIds
            )
            // The check fails when any frozen process has no stored task.
            check(closeTasks.size == closeProcessIds.size)
            requireClosedDeskTasks(deptId, closeTasks)
        }
        // associateBy keeps the last acknowledgement per order when several are returned.
        val acknowledgements = dependencies.keys.chunked(SQLITE_VARIABLE_CHUNK_SIZE)
            .flatMap { orderIds -> getBackendAcknowledgements(deptId, orderIds) }
            .associateBy { it.orderId }
        // A missing acknowledgement counts as revision -1, so even a required revision of 0 stays
        // missing. For example, required 3 against an acknowledged 2 is missing.
        val missingDependencies = dependencies.filter { (orderId, requiredRevision) ->
            (acknowledgements[orderId]?.revision ?: -1L) < requiredRevision.toLong()
        }
        // A voided order's stored snapshot can satisfy a missing dependency. For example, required
        // 3 is met by a void bundle whose order revision is 3.
        val voidBundles = loadVoidBundles(deptId, missingDependencies.keys.toList())
        val pendingDependencies = missingDependencies.filter { (orderId, requiredRevision) ->
            (voidBundles[orderId]?.order?.revision?.toLong() ?: -1L) < requiredRevision.toLong()
        }
        // If any dependency is still unmet, the method returns and leaves the boundary and its
        // tasks unchanged, to be retried on a later call.
        if (pendingDependencies.isNotEmpty()) {
            return
        }

        releaseConfirmedBoundary(boundary, nowMillis)
    }

    /**
     * 没有后端确认行的订单，从已作废订单的同步快照中补齐确认。
     */
    fun getBackendAcknowledgements(
        deptId: Long,
        orderIds: List<Long>
    ): List<OrderBackendAcknowledgementEntity> {
        // The rows are returned as stored. The void snapshots are consulted only for orders that
        // have no row.
        val acknowledgements = getBackendAcknowledgementRows(deptId, orderIds)
        val acknowledgedOrderIds = acknowledgements.map { it.orderId }.toSet()
        val voidAcknowledgements = loadVoidBundles(
            deptId,
            orderIds.filter { it !in acknowledgedOrderIds }
        ).values.flatMap { it.processPersistence.backendAcknowledgements }
        // The result can hold several acknowledgements for one order, and callers group or
        // associate them.
        return acknowledgements + voidAcknowledgements
    }

    /**
     * An empty or fully duplicated list collapses before any query runs, so an empty input returns
     * an empty map.
     */
    internal fun loadVoidBundles(
        deptId: Long,
        orderIds: List<Long>
    ): Map<Long, OrderSyncBundle> =
        orderIds.distinct().chunked(SQLITE_VARIABLE_CHUNK_SIZE)
            .flatMap { chunk ->
                getVoidRecordRows(chunk.map { orderId -> "order_void_confirmed:$deptId:$orderId" })
            }
            .associate { row ->
                val bundle = WindowCompat.decode(deptId, row)
                // A decoded bundle without an order id throws, and a later bundle with the same id
                // replaces the earlier one.
                requireNotNull(bundle.order.id) to bundle
            }

    /**
     * This throws unless every task is a shop-local desk-only flow backed by a closed empty desk
     * record.
     */
    internal fun requireClosedDeskTasks(
        deptId: Long,
        tasks: List<OrderProcessUploadTaskEntity>
    ) {
        require(tasks.isNotEmpty() && tasks.all { it.deptId == deptId && it.orderId == null && (it.recordId ?: 0L) > 0L })
        // A process that is linked to any order cannot close a desk through this path.
        require(
            getLinksForProcesses(deptId, tasks.map { it.processId }).isEmpty()
        ) { "关联订单的流程不能走空桌关闭边界" }
        // The record ids are deduplicated, so two tasks on the same desk record need only one row.
        val recordIds = tasks.map { requireNotNull(it.recordId) }.distinct()
        val closeRecords = getClosableDeskRecordRows(deptId, recordIds)
        // The size comparison catches records that are missing or that belong to another shop.
        require(
            closeRecords.size == recordIds.size &&
                closeRecords.all {
                    (it.orderId ?: 0L) == 0L &&
                        !it.closeTime.isNullOrBlank() &&
                        it.deskFlowStatus == "EMPTY"
                }
        ) { "流程缺少同店空桌关闭事实" }
    }

    /**
     * The confirmed flag is set first and the waiting tasks are freed second. Both run inside the
     * caller's transaction.
     */
    private fun releaseConfirmedBoundary(
        boundary: OrderProcessUploadBoundaryEntity,
        nowMillis: Long
    ) {
        confirmBoundaryRow(boundary.deptId, boundary.boundaryId)
        releaseBoundaryTasksRow(boundary.deptId, boundary.boundaryId, nowMillis)
    }

    /** Inserts the order links of new local processes; a link already stored is not inserted again. */
    abstract fun insertLinks(links: List<OrderProcessOrderLinkEntity>)

    /** Inserts the upload task of a new local process; its initial state is checked first. */
    abstract fun insertUploadTask(entity: OrderProcessUploadTaskEntity): Boolean

    /**
     * Freezes [tasks] (LOCAL, not yet bound) under the upload boundary [entity]: the boundary row is
     * stored (or must equal the stored one) and each task waits on its dependencies.
     */
    abstract fun freezeBoundary(entity: OrderProcessUploadBoundaryEntity, tasks: List<OrderProcessUploadTaskEntity>)

    /**
     * Deletes the unpublished local flow (processes, links, upload tasks) of held orders of the
     * shop; false, with nothing deleted, when any of it may not be discarded.
     */
    abstract fun clearUnpublishedFlowForShop(shopId: Long, orderIds: List<Long>): Boolean

    /**
     * LIMIT 1 returns at most one task. It returns null when the process has no task in this shop.
     */
    @Query(
        "SELECT * FROM order_process_upload_task " +
            "WHERE dept_id = :deptId AND process_id = :processId LIMIT 1"
    )
    abstract fun getTask(deptId: Long, processId: Long): OrderProcessUploadTaskEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    protected abstract fun insertTaskRow(entity: OrderProcessUploadTaskEntity): Long

    /**
     * A boundary id that already exists fails with a constraint exception. The merge avoids this
     * by checking its map first.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    protected abstract fun insertBoundaryRow(entity: OrderProcessUploadBoundaryEntity): Long

    /**
     * ABORT makes a conflicting update throw and roll back instead of being ignored.
     */
    @Update(onConflict = OnConflictStrategy.ABORT)
    protected abstract fun updateImportedTaskRow(entity: OrderProcessUploadTaskEntity)

    @Query(
        "SELECT * FROM order_process_upload_boundary " +
            "WHERE dept_id = :deptId AND boundary_id IN (:ids)"
    )
    protected abstract fun getBoundariesByIds(
        deptId: Long,
        ids: List<String>
    ): List<OrderProcessUploadBoundaryEntity>

    @Query(
        "SELECT * FROM order_process_upload_boundary " +
            "WHERE dept_id = :deptId AND boundary_id = :boundaryId LIMIT 1"
    )
    abstract fun getBoundary(deptId: Long, boundaryId: String?): OrderProcessUploadBoundaryEntity?

    private companion object {
        // 300 ids keep each query under SQLite's classic 999-variable limit. This holds even for
        // getProcessParentIds, which binds its list twice: 600 ids plus deptId.
        private const val SQLITE_VARIABLE_CHUNK_SIZE = 300
    }

    /**
     * Only the flag changes. Releasing the tasks is a separate statement.
     */
    @Query(
        "UPDATE order_process_upload_boundary " +
            "SET dependencies_confirmed = 1 " +
            "WHERE dept_id = :deptId AND boundary_id = :boundaryId"
    )
    protected abstract fun confirmBoundaryRow(deptId: Long, boundaryId: String)

    @Query(
        "SELECT * FROM order_backend_acknowledgement " +
            "WHERE dept_id = :deptId AND order_id IN (:orderIds)"
    )
    protected abstract fun getBackendAcknowledgementRows(
        deptId: Long,
        orderIds: List<Long>
    ): List<OrderBackendAcknowledgementEntity>

    @Query("SELECT * FROM desk_record WHERE deptId = :deptId AND id IN (:recordIds)")
    protected abstract fun getClosableDeskRecordRows(
        deptId: Long,
        recordIds: List<Long>
    ): List<DeskRecordEntity>

    /**
     * Each key embeds the shop and order id, in the form order_void_confirmed:<deptId>:<orderId>.
     */
    @Query("SELECT * FROM core_key_value WHERE `key` IN (:keys)")
    protected abstract fun getVoidRecordRows(keys: List<String>): List<CoreKeyValueEntity>

    @Query(
        "SELECT * FROM order_process_order_link " +
            "WHERE dept_id = :deptId AND process_id IN (:processIds)"
    )
    protected abstract fun getLinksForProcesses(
        deptId: Long,
        processIds: List<Long>
    ): List<OrderProcessOrderLinkEntity>

    @Insert(onConflict = OnConflictStrategy.ABORT)
    protected abstract fun insertLinkRow(link: OrderProcessOrderLinkEntity): Long

    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract fun recordBackendConfirmation(entity: OrderBackendAcknowledgementEntity)

    /**
     * Only ORDER_PROCESS tasks still in WAITING_DEPENDENCY are moved, so a task that is already
     * pending, in flight or acknowledged keeps its state.
     */
    @Query(
        "UPDATE order_process_upload_task " +
            "SET state = 'PENDING', next_attempt_at_millis = :nowMillis, updated_at_millis = :nowMillis " +
            "WHERE dept_id = :deptId AND boundary_id = :boundaryId " +
            "AND process_type = 'ORDER_PROCESS' AND state = 'WAITING_DEPENDENCY'"
    )
    protected abstract fun releaseBoundaryTasksRow(
        deptId: Long,
        boundaryId: String?,
        nowMillis: Long
    )

    /**
     * The LEFT JOIN keeps processes that have no child. DISTINCT returns a parent once even when
     * both it and its child match.
     */
    @Query(
        "SELECT DISTINCT proc.id FROM orderProcess proc " +
            "LEFT JOIN orderProcess child ON child.id = proc.child_process_id AND child.dept_id = proc.dept_id " +
            "WHERE proc.dept_id = :deptId AND proc.process_type = 'ORDER_PROCESS' " +
            "AND (proc.id IN (:processIds) OR child.id IN (:processIds))"
    )
    protected abstract fun getProcessParentIds(deptId: Long, processIds: List<Long>): List<Long?>

    @Query(
        "SELECT * FROM order_process_upload_task " +
            "WHERE dept_id = :deptId AND process_id IN (:processIds)"
    )
    /**
     * The dept filter keeps tasks of another shop out even when process ids collide.
     */
    abstract fun getTasksForProcesses(deptId: Long, processIds: List<Long?>): List<OrderProcessUploadTaskEntity>

    /**
     * The process persistence of each order in [orderIds]: the links, upload tasks and their
     * boundaries of the order's [processes] (its own and the ones linked to it), and the order's
     * backend acknowledgements. Every order of [orderIds] gets an entry.
     */
    fun exportForOrders(
        deptId: Long,
        orderIds: List<Long>,
        processes: List<OrderProcessEntity>
    ): Map<Long, OrderProcessPersistenceSnapshot> {
        // The tasks and links for all orders are read in one batch and then split in memory per
        // order.
        val processIds = processes.map { it.id }.distinct()
        val links = processIds.chunked(SQLITE_VARIABLE_CHUNK_SIZE).flatMap { getLinksForProcesses(deptId, it) }
        val tasks = processIds.chunked(SQLITE_VARIABLE_CHUNK_SIZE).flatMap { getTasksForProcesses(deptId, it) }
        // Boundaries are fetched only for those that the exported tasks reference.
        val boundaries = tasks.mapNotNull { it.boundaryId }.distinct()
            .chunked(SQLITE_VARIABLE_CHUNK_SIZE)
            .flatMap { getBoundariesByIds(deptId, it) }
            .associateBy { it.boundaryId }
        val acknowledgements = orderIds.distinct().chunked(SQLITE_VARIABLE_CHUNK_SIZE)
            .flatMap { getBackendAcknowledgements(deptId, it) }
            .groupBy { it.orderId }
        // Example: order 5 owns process 10, and process 11 is linked to order 5. The snapshot then
        // covers {10, 11}, with their tasks, their links (including links to other orders) and
        // their boundaries. An order with nothing gets empty lists.
        return orderIds.associateWith { orderId ->
            val orderProcessIds = processes.filter { it.orderId == orderId }.map { it.id }.toSet() +
                links.filter { it.orderId == orderId }.map { it.processId }
            val orderTasks = tasks.filter { it.processId in orderProcessIds }
            OrderProcessPersistenceSnapshot(
                links = links.filter { it.processId in orderProcessIds },
                boundaries = orderTasks.mapNotNull { it.boundaryId }.distinct().mapNotNull { boundaries[it] },
                tasks = orderTasks,
                backendAcknowledgements = acknowledgements[orderId].orEmpty()
            )
        }
    }

}
