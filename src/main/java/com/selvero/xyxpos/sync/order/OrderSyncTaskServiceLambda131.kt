/*
 * Runs one of five deferred bodies for order and goods-inventory sync, chosen by classId and fed
 * from the generic fields that each constructor fills in its own order. Body 0 hands its captured
 * arguments to OrderSyncTaskService.prepareOrderSyncPlan. Body 1 publishes a goods-inventory cache
 * state under GoodsInventoryManager.cacheLock and bumps the revision flow when the state differs.
 * Body 2 merges remote inventory snapshots into local rows, guarded by scope and pending-row
 * checks at entry and exit. Bodies 3 and above handle order audit snapshots and approval-terminal
 * publication.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.goods.markerKey
import com.selvero.xyxpos.sync.order.recordInTransaction
import com.selvero.xyxpos.sync.order.acceptedVersion
import com.selvero.xyxpos.sync.order.same
import com.selvero.xyxpos.core.data.goods.WindowCompat
import com.selvero.xyxpos.core.data.order.Impl23

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryDao
import com.selvero.xyxpos.core.data.goods.GoodsInventoryChangedItem
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager.GoodsInventoryCacheState
import com.selvero.xyxpos.core.data.goods.GoodsInventoryRemoteSnapshotPolicy
import com.selvero.xyxpos.core.data.goods.GoodsInventorySnapshot
import com.selvero.xyxpos.core.data.goods.GoodsInventorySnapshotMerge
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderAuditPresentationSnapshot
import com.selvero.xyxpos.core.data.order.OrderAuditRequestSnapshotEntity
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderSyncBundle
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig

import java.io.Serializable

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

// One class for several captured bodies; classId selects the body that invoke runs.
class OrderSyncTaskServiceLambda131 : Function0<Any?> {
    /**
     * Only the three typed constructors fix this value, to 0, 2 or 1; bodies 3 and above are
     * reachable only through the general constructor.
     */
    val classId: Int
    val database: CoreRoomDatabase
    val longValue: Long
    val token: ShopDataScopeToken
    /**
     * value2 through value7 hold different things for each classId, so their meaning comes only
     * from the casts at the top of that branch in invoke.
     */
    val value2: Any?
    val value3: Any?
    val value5: Any?
    val value6: Any?
    val value7: Any?

    constructor(
        database: CoreRoomDatabase,
        longValue: Long,
        token: ShopDataScopeToken,
        value2: Any?,
        value3: Serializable?,
        value5: Any?,
        value6: Any?,
        value7: Any?,
        classId: Int,
    ) {
        // General form: stores every argument unchanged, so the caller must put each value in the
        // slot that the chosen body casts.
        this.classId = classId
        this.database = database
        this.longValue = longValue
        this.token = token
        this.value2 = value2
        this.value3 = value3
        this.value5 = value5
        this.value6 = value6
        this.value7 = value7
    }

    /**
     * Fills the body for classId 0: manager goes to value2, config to value3, targets to value5,
     * bundle to value6 and currentLane to value7.
     */
    constructor(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        manager: MasterSlaveSyncManager,
        config: SyncLocalDeviceConfig,
        longValue: Long,
        targets: List<*>,
        bundle: OrderSyncBundle,
        currentLane: Function0<*>
    ) {
        this.classId = 0
        this.database = database
        this.token = token
        this.value2 = manager
        this.value3 = config
        this.longValue = longValue
        this.value5 = targets
        this.value6 = bundle
        this.value7 = currentLane
    }

    /**
     * Fills the body for classId 2: dao goes to value2, entitiesToWrite to value3, changedList to
     * value5 and writeAuthority to value6, and longValue is read as the shop id.
     */
    constructor(
        token: ShopDataScopeToken,
        currentLane: Function0<*>,
        database: CoreRoomDatabase,
        changedList: List<*>,
        dao: GoodsInventoryDao,
        longValue: Long,
        entitiesToWrite: ArrayList<*>,
        writeAuthority: GoodsInventoryWriteAuthority
    ) {
        this.classId = 2
        this.token = token
        this.value7 = currentLane
        this.database = database
        this.value5 = changedList
        this.value2 = dao
        this.longValue = longValue
        this.value3 = entitiesToWrite
        this.value6 = writeAuthority
    }

    /**
     * Fills the body for classId 1: stateLock goes to value2 and the three maps to value3, value5
     * and value6, and longValue is read as the request number that orders publications.
     */
    constructor(
        currentLane: Function0<*>,
        stateLock: Ref.LongRef,
        longValue: Long,
        token: ShopDataScopeToken,
        database: CoreRoomDatabase,
        snapshots: LinkedHashMap<*, *>,
        entitiesByKey: LinkedHashMap<*, *>,
        targetEntitiesByKey: LinkedHashMap<*, *>
    ) {
        this.classId = 1
        this.value7 = currentLane
        this.value2 = stateLock
        this.longValue = longValue
        this.token = token
        this.database = database
        this.value3 = snapshots
        this.value5 = entitiesByKey
        this.value6 = targetEntitiesByKey
    }

    /**
     * The fields are typed Any?, so every cast to a generic type in the branches below is
     * unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (this.classId) {
            // Returns whatever prepareOrderSyncPlan returns, with database, token and longValue
            // passed straight through.
            0 -> {
                val manager =
                    this.value2 as MasterSlaveSyncManager
                val config = this.value3 as SyncLocalDeviceConfig
                val targets = this.value5 as List<Nothing>
                val bundle = this.value6 as OrderSyncBundle
                val currentLane =
                    this.value7 as Function0<Unit>
                return (
                    OrderSyncTaskService.prepareOrderSyncPlan(
                        this.database,
                        this.token,
                        manager,
                        config,
                        this.longValue,
                        targets,
                        bundle,
                        currentLane,
                    )
                )
            }

            1 -> {
                val currentLane = this.value7 as Function0<Unit>
                val stateLock = this.value2 as Ref.LongRef
                val request = this.longValue
                val snapshots = this.value3 as LinkedHashMap<String, GoodsInventorySnapshot>
                val entitiesByKey =
                    this.value5 as LinkedHashMap<String, GoodsInventoryEntity>
                val targetEntitiesByKey = this.value6 as LinkedHashMap<String, GoodsInventoryEntity>
                // Called before the cache lock is taken, so it never runs while the lock is held.
                currentLane.invoke()
                synchronized(GoodsInventoryManager.cacheLock) {
                    // Records when the lock was entered; the caller that passed this Ref can read
                    // the time after invoke returns.
                    stateLock.element = System.nanoTime()
                    val currentState = GoodsInventoryManager.publishedCacheState
                    // A request older than the published one is never published. It throws only
                    // when the published state also came from another token or database. Otherwise
                    // it returns Unit and leaves the newer state. Example: published request 12
                    // and this request 10 means nothing changes.
                    if (request < currentState.request) {
                        if (currentState.sourceToken != this.token || currentState.sourceDatabase !== this.database) {
                            throw IllegalStateException(
                                "库存缓存读取已失效 token=${this.token} request=$request current=${currentState.request}",
                            )
                        }
                    } else {
                        // True when the token differs, when the database is a different instance
                        // (identity, not equality), or when any of the three maps fails the same
                        // check against the published maps.
                        val flag = currentState.sourceToken != this.token || currentState.sourceDatabase !== this.database || !same(
                            currentState.snapshots,
                            snapshots,
                        ) || !same(
                            currentState.entitiesByKey,
                            entitiesByKey,
                        ) || !same(
                            currentState.targetEntitiesByKey,
                            targetEntitiesByKey,
                        )
                        // Example: published revision 7 with a change gives 8, and the flow emits
                        // 8. With no change the revision stays 7, and the state is still replaced
                        // so that its request number advances.
                        val newRevision = currentState.revision + if (flag) 1L else 0L
                        GoodsInventoryManager.publishedCacheState =
                            GoodsInventoryCacheState(
                                this.token.shopId,
                                newRevision,
                                snapshots,
                                entitiesByKey,
                                targetEntitiesByKey,
                                this.token,
                                this.database,
                                request,
                            )
                        if (flag) {
                            val mutableFlow =
                                GoodsInventoryManager.mutableCacheRevisionFlow
                            mutableFlow.value = newRevision
                        }
                    }
                }
                return Unit
            }

            2 -> {
                val dao = this.value2 as GoodsInventoryDao
                val entitiesToWrite =
                    this.value3 as ArrayList<GoodsInventoryEntity>
                val changedList = this.value5 as List<GoodsInventoryChangedItem>
                val writeAuthority =
                    this.value6 as GoodsInventoryWriteAuthority
                val currentLane = this.value7 as Function0<Unit>
                val scopeToken = this.token
                val database = this.database
                val shopId = this.longValue
                // The scope token is checked here and again as the last step, and the result of
                // that last check is what this body returns.
                ShopDataScope.requireUnchanged(scopeToken)
                currentLane.invoke()
                // Taken before any read or write so that the later requireUnchanged call compares
                // against the state from before this merge.
                val dirtyGuard =
                    ConfirmedLocalMutation.captureOrderProjectionPendingRows(
                        database,
                        scopeToken,
                    )
                val keyValueDao = database.coreKeyValueDao()
                val existingByKey: MutableMap<String, GoodsInventoryEntity>
                var dirtyKeys: MutableMap<String, String>
                // With an empty list only the dirty markers are loaded, existingByKey stays empty,
                // the loop does not run and insertAll is skipped.
                if (changedList.isEmpty()) {
                    dirtyKeys =
                        database.coreKeyValueDao()
                            .getByKeyPrefix("goods.inventory.dirty.v1:$shopId:")
                            .associateBy(
                                { it.key },
                                { it.value },
                            )
                            .toMutableMap()
                    existingByKey = mutableMapOf()
                } else {
                    // Target types and target ids are queried as two separate distinct lists, so
                    // the result can hold combinations that no item asked for. Keying each row by
                    // entityKey lets each item look up only its exact target, spec and type.
                    existingByKey =
                        dao.getByTargets(
                            shopId,
                            changedList.map { it.targetType }.distinct(),
                            changedList.map { it.targetId }.distinct(),
                        )
                            .associateBy(
                                { existing ->
                                    GoodsInventoryManager.entityKey(
                                        existing.targetId,
                                        existing.specId,
                                        existing.targetType,
                                    )
                                },
                                { it },
                            )
                            .toMutableMap()
                    dirtyKeys =
                        database.coreKeyValueDao()
                            .getByKeyPrefix("goods.inventory.dirty.v1:$shopId:")
                            .associateBy(
                                { it.key },
                                { it.value },
                            )
                            .toMutableMap()
                }
                for (changed in changedList) {
                    // An unknown targetType throws at once, so dao.insertAll is never reached and
                    // nothing collected in entitiesToWrite by this call is inserted.
                    val resolved =
                        GoodsInventoryTargetType.entries.firstOrNull { it.value == changed.targetType }
                            ?: throw IllegalArgumentException("库存绝对快照目标类型无效")
                    val resolvedSpecId =
                        GoodsInventoryRemoteSnapshotPolicy.resolvedSpecId(changed)
                    val key =
                        GoodsInventoryManager.entityKey(
                            changed.targetId,
                            resolvedSpecId,
                            resolved.value,
                        )
                    // The marker key is built from the same shop, target, resolved spec and type
                    // as the entity key, so each entity has at most one dirty marker.
                    val dirtyKey =
                        markerKey(
                            shopId,
                            changed.targetId,
                            resolvedSpecId,
                            resolved.value,
                        )
                    val local = existingByKey[key]
                    // Used only in the REJECT message; a missing local row reports version 0.
                    val currentVersion = local?.version ?: 0
                    // A null version or remainToday makes requireNotNull throw
                    // IllegalArgumentException and stops the whole list.
                    val incomingVersion = requireNotNull(changed.version)
                    // A row counts as a spec when the item says so or when its resolved type is
                    // SPEC, even if the flag is false.
                    val isSpec = changed.isSpec || resolved == GoodsInventoryTargetType.SPEC
                    val remainToday = requireNotNull(changed.remainToday)
                    // The incoming item gives no names, so goodsName and specName are kept from
                    // the local row; a new row gets null for both.
                    val nextEntity =
                        GoodsInventoryEntity(
                            shopId,
                            resolved.value,
                            changed.targetId,
                            resolvedSpecId,
                            isSpec,
                            local?.goodsName,
                            local?.specName,
                            changed.setCount,
                            incomingVersion,
                            changed.deductCount,
                            remainToday,
                            changed.inventoryMode,
                            changed.dailyLimit,
                            changed.warningEnabled,
                            changed.warningPercent,
                        )
                    // Example: marker value "3" with local version 3 makes the row dirty. A local
                    // row with a null version is compared as 0, and a marker that is not a number
                    // never matches.
                    val dirtyValue = dirtyKeys[dirtyKey]
                    // The local row is dirty when its marker still holds the local version.
                    val dirty = local != null && dirtyValue?.toIntOrNull() == (local.version ?: 0)
                    // Decimal fields use sameDecimalValue, and the rest use plain equality. The
                    // local count is compared with the incoming setCount.
                    val sameSnapshot = local != null &&
                        local.targetType == resolved.value &&
                        local.targetId == changed.targetId &&
                        local.specId == resolvedSpecId &&
                        local.isSpec == isSpec &&
                        GoodsInventoryManager.sameDecimalValue(local.count, changed.setCount) &&
                        GoodsInventoryManager.sameDecimalValue(local.deductCount, changed.deductCount) &&
                        GoodsInventoryManager.sameDecimalValue(local.remainToday, remainToday) &&
                        local.inventoryMode == changed.inventoryMode &&
                        GoodsInventoryManager.sameDecimalValue(local.dailyLimit, changed.dailyLimit) &&
                        local.warningEnabled == changed.warningEnabled &&
                        local.warningPercent == changed.warningPercent
                    // The decision uses whether a local row exists, the version already accepted
                    // for this target under writeAuthority, the incoming version, dirtiness and
                    // whether the snapshot is identical.
                    val merge =
                        WindowCompat.decideRemoteInventorySnapshot(
                            local != null,
                            acceptedVersion(
                                database,
                                shopId,
                                changed.targetType,
                                changed.targetId,
                                resolvedSpecId,
                                writeAuthority,
                            ),
                            incomingVersion,
                            dirty,
                            sameSnapshot,
                        )
                    when (merge) {
                        GoodsInventorySnapshotMerge.APPLY -> {
                            // existingByKey is updated so that a later item with the same key in
                            // this list treats this entity as the local row. Example: versions 4
                            // and then 5 for one key means the second item sees local version 4.
                            entitiesToWrite += nextEntity
                            recordInTransaction(
                                database,
                                nextEntity,
                                writeAuthority,
                            )
                            existingByKey[key] = nextEntity
                            // The marker is dropped from the map only when the delete by exact key
                            // and value reports one row; any other result leaves it in dirtyKeys.
                            if (dirtyValue != null && keyValueDao.deleteByKeyAndValue(dirtyKey, dirtyValue) == 1) {
                                dirtyKeys.remove(dirtyKey)
                            }
                        }

                        GoodsInventorySnapshotMerge.NO_OP,
                        GoodsInventorySnapshotMerge.PRESERVE_LOCAL,
                        -> {
                            // The local row stays as it is.
                        }

                        // One rejected item aborts the whole call before insertAll, and the
                        // message carries the type, id, both versions and the dirty flag.
                        GoodsInventorySnapshotMerge.REJECT -> {
                            throw IllegalStateException(
                                "INVENTORY_SNAPSHOT_STALE_OR_CONFLICT type=${resolved.value} id=${changed.targetId} incomingVersion=$incomingVersion currentVersion=$currentVersion dirty=$dirty",
                            )
                        }
                    }
                }
                // All applied entities are written in one batch after every item has been decided.
                if (entitiesToWrite.isNotEmpty()) {
                    dao.insertAll(entitiesToWrite)
                }
                // Checked after the write, so any change to the pending rows captured at entry
                // surfaces only after insertAll has run.
                dirtyGuard.requireUnchanged()
                currentLane.invoke()
                return ShopDataScope.requireUnchanged(scopeToken)
            }

            3 -> {
                val detail = this.value2 as OrderInfoDetailEntity
                val detailChanged = this.value3 as Ref.BooleanRef
                val fallbackPresentation =
                    this.value5 as OrderAuditPresentationSnapshot
                val fallbackOrderType = this.value6 as String
                val fallbackTableName = this.value7 as String
                // The order detail is looked up by longValue within the token's shop. A missing
                // detail returns null without setting detailChanged.
                val current = this.database.orderInfoDetailDao().getById(
                    this.longValue,
                    this.token.shopId,
                )
                if (current == null) {
                    return null
                }
                // Deleted snapshots are included so that the check below can tell a deleted
                // request apart from one that is absent.
                val request =
                    this.database.orderAuditRequestSnapshotDao()
                        .getIncludingDeleted(
                            this.token.shopId,
                            this.longValue,
                        )
                // The identity check runs before anything is written; it is given both ids, the
                // shop, the current detail and the request snapshot, which may be null.
                Impl23.requireOrderAuditPresentationIdentity(
                    this.longValue,
                    detail.orderId,
                    this.token.shopId,
                    current,
                    request,
                )
                // The snapshot is written only while approval is INIT and no request exists or the
                // request is not deleted; this is the only path that returns the detail.
                if (OrderApprovalStatus.fromValue(current.approveStatus) == OrderApprovalStatus.INIT && (request == null || !request.isDeleted)) {
                    val presentation =
                        Impl23.resolveOrderAuditPresentation(
                            this.database,
                            detail.orderId,
                            this.longValue,
                            this.token.shopId,
                            fallbackPresentation,
                        )
                    // Upserts the snapshot with both the fallback order type and table name and
                    // the resolved presentation values, stamped with the current wall-clock time.
                    this.database.orderAuditRequestSnapshotDao()
                        .upsert(
                            OrderAuditRequestSnapshotEntity(
                                this.longValue,
                                this.token.shopId,
                                detail.orderId,
                                current.sourceSn,
                                fallbackOrderType,
                                fallbackTableName,
                                presentation.orderType,
                                presentation.tableName,
                                presentation.takeNo,
                                System.currentTimeMillis(),
                            ),
                        )
                    return current
                }
                // Any other approval status, or a request snapshot marked deleted, sets
                // detailChanged for the caller and returns null.
                detailChanged.element = true
                return null
            }

            else -> {
                // Every classId other than 0 to 3 runs this body.
                val status = this.value2 as OrderApprovalStatus
                val forceUpdateSource = this.value3 as Int?
                val detail = this.value5 as OrderInfoDetailEntity
                val publicationSource =
                    this.value6 as BackendOrderRecoverySource
                val publicationContext =
                    this.value7 as CoroutineContext
                // The terminal validation runs first, then the detail row is marked published with
                // the status name, and only then is the source validated. The two writes are never
                // reached if validation fails first.
                OrderApprovalPublicationCoordinator.publishValidateTerminal(
                    this.database,
                    detail,
                    this.token,
                    publicationSource,
                    forceUpdateSource,
                    publicationContext,
                )
                val target = this.database.orderInfoDetailDao()
                // The parent revision (forceUpdateSource, may be null) was checked by the terminal
                // validation above.
                target.markApprovalTerminalPublished(
                    this.longValue,
                    this.token.shopId,
                    status.name,
                )
                // Runs last, after the terminal mark is written, with the same context and source
                // that the terminal validation used.
                OrderApprovalPublicationCoordinator.publishValidateSource(
                    publicationContext,
                    publicationSource,
                    this.token,
                )
                return Unit
            }
        }
    }
}
