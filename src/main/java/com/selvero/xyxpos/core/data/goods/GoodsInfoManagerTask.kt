/*
 * Runs one of three background jobs, chosen by which public constructor built the task. Each
 * constructor packs its arguments into shared untyped slots, and run() casts them back by task
 * type. Type 0 writes one goods item: first its scoped definition tables, then the goods row, then
 * the relation tables whose presence flag is set. Type 1 picks how a PROCESS order-detail row is
 * handled and inserts it only for a fresh or INIT row. Type 2 builds one JSON event row for the
 * LAN link metrics. run() returns nothing, so the caller gets results back through the Ref holders
 * it passed in.
 */
package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDetailDao_Impl
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.BackendProcessFinalStatePolicy
import com.selvero.xyxpos.core.data.order.BackendProcessManualQueueDecision
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.metrics.LanLinkHealthMetrics
import kotlin.jvm.internal.Ref

/**
 * The private constructor is the only storage. Each public constructor sends its arguments to
 * fixed slots, such as token to captured0 and shopId to capturedLong0 for the goods task. A change
 * to any delegation must be matched by the casts in the same run() branch, or the task fails with
 * a ClassCastException when it runs.
 */
class GoodsInfoManagerTask private constructor(
    private val taskType: Int,
    private val captured0: Any?,
    private val captured1: Any?,
    private val captured2: Any?,
    private val captured3: Any?,
    private val capturedLong0: Long,
    private val captured4: Any?,
    private val capturedLong1: Long,
    private val captured5: Any?
) : Runnable {
    /** 单个商品写入：同步商品定义及其关联关系 */
    constructor(
        shopId: Long,
        goodsId: Long,
        database: CoreRoomDatabase,
        entity: GoodsInfoEntity,
        presence: GoodsInfoManager.SingleGoodsRelationPresence,
        payload: ParsedSingleGoodsPayload,
        token: ShopDataScopeToken,
        changed: Ref.IntRef
    ) : this(0, token, changed, payload, database, shopId, entity, goodsId, presence)

    /** 恢复 PROCESS 顶层对象 */
    constructor(
        token: ShopDataScopeToken,
        source: BackendOrderRecoverySource?,
        dao: OrderInfoDetailDao_Impl,
        processId: Long,
        decision: Ref.ObjectRef<BackendProcessManualQueueDecision>,
        parentId: Long,
        processEntity: OrderInfoDetailEntity,
        authority: GoodsInventoryWriteAuthority
    ) : this(1, token, source, dao, decision, processId, processEntity, parentId, authority)

    /** 局域网链路健康指标：异步追加一行事件记录 */
    constructor(
        localSn: String,
        timeMillis: Long,
        kind: String,
        shopId: Long,
        peerSn: String,
        address: String,
        result: String,
        detail: String
    ) : this(2, localSn, kind, peerSn, address, timeMillis, result, shopId, detail)

    /**
     * The suppression covers the cast to Ref.ObjectRef<BackendProcessManualQueueDecision>, whose
     * type argument cannot be checked at run time.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Only 0 and 1 are matched here; 2 from the metrics constructor, and any other value,
        // falls into the else branch.
        when (taskType) {
            0 -> {
                val token = captured0 as ShopDataScopeToken
                val changed = captured1 as Ref.IntRef
                val payload = captured2 as ParsedSingleGoodsPayload
                val database = captured3 as CoreRoomDatabase
                val shopId = capturedLong0
                val entity = captured4 as GoodsInfoEntity
                val goodsId = capturedLong1
                val presence = captured5 as GoodsInfoManager.SingleGoodsRelationPresence
                // The scope check runs before any database access, so every read and write below
                // follows it.
                ShopDataScope.requireUnchanged(token)
                val goodsSpecifications = payload.goodsSpecifications
                val goodsIngredients = payload.goodsIngredients
                val ingredientCategories = payload.ingredientCategories
                val goodsPractices = payload.goodsPractices
                val practiceCategories = payload.practiceCategories

                // 规格
                val scopedSpecifications = goodsSpecifications.filter { ShopDataScope.contains(it.deptId) }
                // Existing rows are looked up for every incoming id, including rows the deptId
                // filter dropped, but only the scoped list is offered for writing. The loader
                // lambda reads each id batch within this shopId.
                val existingSpecifications = GoodsInfoManager.loadDefinitionRows(goodsSpecifications.map { it.id }) { ids ->
                    database.goodsSpecificationDao().getByIds(shopId, ids)
                }
                // Each upsert result is added to changed, the IntRef shared with the caller, which
                // reads the sum over all tables after run(). The definition tables pass true as
                // the sixth argument, while the goods row below passes false.
                changed.element += GoodsInfoManager.upsertChangedItems(
                    database,
                    shopId,
                    scopedSpecifications,
                    existingSpecifications,
                    { it.id },
                    true,
                    database.goodsSpecificationDao()::insertAll
                )

                // 做法分类
                val scopedPracticeCategories = practiceCategories.filter { ShopDataScope.contains(it.deptId) }
                // Categories follow the same pattern: filter by scope, load the stored rows by id,
                // then upsert and add the result to changed.
                val existingPracticeCategories = GoodsInfoManager.loadDefinitionRows(practiceCategories.map { it.id }) { ids ->
                    database.goodsPracticeCategoryDao().getByIds(shopId, ids)
                }
                changed.element += GoodsInfoManager.upsertChangedItems(
                    database,
                    shopId,
                    scopedPracticeCategories,
                    existingPracticeCategories,
                    { it.id },
                    true,
                    database.goodsPracticeCategoryDao()::insertAll
                )

                // 做法
                val scopedPractices = goodsPractices.filter { ShopDataScope.contains(it.deptId) }
                val existingPractices = GoodsInfoManager.loadDefinitionRows(goodsPractices.map { it.id }) { ids ->
                    database.goodsPracticeDao().getByIds(shopId, ids)
                }
                changed.element += GoodsInfoManager.upsertChangedItems(
                    database,
                    shopId,
                    scopedPractices,
                    existingPractices,
                    { it.id },
                    true,
                    database.goodsPracticeDao()::insertAll
                )

                // 加料分类
                val scopedIngredientCategories = ingredientCategories.filter { ShopDataScope.contains(it.deptId) }
                val existingIngredientCategories = GoodsInfoManager.loadDefinitionRows(ingredientCategories.map { it.id }) { ids ->
                    database.goodsIngredientCategoryDao().getByIds(shopId, ids)
                }
                changed.element += GoodsInfoManager.upsertChangedItems(
                    database,
                    shopId,
                    scopedIngredientCategories,
                    existingIngredientCategories,
                    { it.id },
                    true,
                    database.goodsIngredientCategoryDao()::insertAll
                )

                // 加料
                val scopedIngredients = goodsIngredients.filter { ShopDataScope.contains(it.deptId) }
                val existingIngredients = GoodsInfoManager.loadDefinitionRows(goodsIngredients.map { it.id }) { ids ->
                    database.goodsIngredientDao().getByIds(shopId, ids)
                }
                changed.element += GoodsInfoManager.upsertChangedItems(
                    database,
                    shopId,
                    scopedIngredients,
                    existingIngredients,
                    { it.id },
                    true,
                    database.goodsIngredientDao()::insertAll
                )

                // 商品本身
                changed.element += GoodsInfoManager.upsertChangedItems(
                    database,
                    shopId,
                    listOf(entity),
                    listOfNotNull(database.goodsInfoDao().getById(goodsId, shopId)),
                    { it.id },
                    false,
                    database.goodsInfoDao()::insertAll
                )

                // A relation table is only touched when its presence flag is set. When the flag is
                // clear, the stored links stay as they are. When it is set with no incoming links,
                // an empty list still goes to replaceRelations together with the current links.
                if (presence.specifications) {
                    val currentLinks = database.assGoodsSpecificationDao().getByGoodsIds(shopId, listOf(goodsId))
                    val total = changed.element
                    // Only links for this goodsId and within the current scope are kept.
                    val incoming = payload.assGoodsSpecifications.filter {
                        it.goodsId == goodsId && ShopDataScope.contains(it.deptId)
                    }
                    val currentById = currentLinks.associateBy { it.id }
                    // 保留本地已有的启用状态，缺省为启用
                    val merged = incoming.map { link ->
                        link.copy(status = currentById[link.id]?.status ?: link.status ?: true)
                    }
                    // total is read before replaceRelations runs and then added to its result, so
                    // changed grows by the number that replaceRelations returns.
                    changed.element = total + GoodsInfoManager.replaceRelations(
                        database,
                        shopId,
                        merged,
                        currentLinks,
                        database.assGoodsSpecificationDao()::insertAll,
                        database.assGoodsSpecificationDao()::delete
                    )
                }
                if (presence.practices) {
                    val total = changed.element
                    val incoming = payload.assGoodsPractices.filter {
                        it.goodsId == goodsId && ShopDataScope.contains(it.deptId)
                    }
                    val currentLinks = database.assGoodsPracticeDao().getByGoodsIds(shopId, listOf(goodsId))
                    changed.element = total + GoodsInfoManager.replaceRelations(
                        database,
                        shopId,
                        incoming,
                        currentLinks,
                        database.assGoodsPracticeDao()::insertAll,
                        database.assGoodsPracticeDao()::delete
                    )
                }
                if (presence.ingredients) {
                    val total = changed.element
                    val incoming = payload.assGoodsIngredients.filter {
                        it.goodsId == goodsId && ShopDataScope.contains(it.deptId)
                    }
                    val currentLinks = database.assGoodsIngredientDao().getByGoodsIds(shopId, listOf(goodsId))
                    changed.element = total + GoodsInfoManager.replaceRelations(
                        database,
                        shopId,
                        incoming,
                        currentLinks,
                        database.assGoodsIngredientDao()::insertAll,
                        database.assGoodsIngredientDao()::delete
                    )
                }
                if (presence.labels) {
                    val total = changed.element
                    val incoming = payload.assGoodsLabels.filter {
                        it.goodsId == goodsId && ShopDataScope.contains(it.deptId)
                    }
                    val currentLinks = database.assGoodsLabelDao().getByGoodsIds(shopId, listOf(goodsId))
                    // The operands are in the opposite order, but the sum is the same as in the
                    // other relation branches.
                    changed.element = GoodsInfoManager.replaceRelations(
                        database,
                        shopId,
                        incoming,
                        currentLinks,
                        database.assGoodsLabelDao()::insertAll,
                        database.assGoodsLabelDao()::delete
                    ) + total
                }
            }
            1 -> {
                val token = captured0 as ShopDataScopeToken
                val source = captured1 as BackendOrderRecoverySource?
                val dao = captured2 as OrderInfoDetailDao_Impl
                val decisionRef = captured3 as Ref.ObjectRef<BackendProcessManualQueueDecision>
                val processId = capturedLong0
                val processEntity = captured4 as OrderInfoDetailEntity
                val parentId = capturedLong1
                val authority = captured5 as GoodsInventoryWriteAuthority
                ShopDataScope.requireUnchanged(token)
                // A null source skips this check; the scope token check above runs either way.
                source?.requireCurrent()
                // The existing row is found by processId within the token's shopId, not a shopId
                // passed to the task.
                val current = dao.getById(processId, token.shopId)
                val currentParentId = current?.orderId
                val approveStatus = current?.approveStatus
                // The parent id is checked after the lookup but before any write, so a
                // non-positive parentId throws IllegalArgumentException and leaves the table
                // unchanged.
                if (parentId <= 0L) {
                    throw IllegalArgumentException("PROCESS \u7f3a\u5c11\u6709\u6548\u7236\u8ba2\u5355")
                }
                // No stored row gives UPSERT_INIT. A stored row whose orderId is null or points at
                // a different parent gives CONFLICT.
                val decision = if (current == null) {
                    BackendProcessManualQueueDecision.UPSERT_INIT
                } else if (currentParentId == null || currentParentId != parentId) {
                    BackendProcessManualQueueDecision.CONFLICT
                } else {
                    // The stored status is trimmed and upper-cased, and a null becomes the empty
                    // string. For example, " init " becomes "INIT", and a null status falls
                    // through to CONFLICT.
                    val status = approveStatus?.trim()?.uppercase() ?: ""
                    when {
                        status == "INIT" -> BackendProcessManualQueueDecision.UPSERT_INIT
                        // The terminal check uses the upper-cased form, so it only matches the
                        // upper-case entries of TERMINAL_STATUSES.
                        status in BackendProcessFinalStatePolicy.TERMINAL_STATUSES ->
                            BackendProcessManualQueueDecision.TERMINAL_UNCHANGED
                        else -> BackendProcessManualQueueDecision.CONFLICT
                    }
                }
                // The decision is stored before the insert and the checks that follow, so the
                // caller holds it even if one of those steps throws.
                decisionRef.element = decision
                if (decision == BackendProcessManualQueueDecision.UPSERT_INIT) {
                    // Only UPSERT_INIT writes a row; CONFLICT and TERMINAL_UNCHANGED leave the
                    // stored row untouched.
                    dao.insert(processEntity)
                }
                // The fence check comes after the insert, and the scope token is checked again at
                // the end. The task therefore also checks the scope once the row is written, not
                // only before the lookup.
                OrderApproveQueueManager.requireBackendProjectionFenceInCurrentTransaction(authority, source)
                ShopDataScope.requireUnchanged(token)
            }
            else -> {
                val localSn = captured0 as String
                val kind = captured1 as String
                val peerSn = captured2 as String
                val address = captured3 as String
                val timeMillis = capturedLong0
                val result = captured4 as String
                val shopId = capturedLong1
                val detail = captured5 as String
                // The row stores the time twice: as raw milliseconds and as the local-time text
                // from lanMetricLocalTime for the same value.
                val row = JSONObject()
                row.put("type", "EVENT")
                row.put("timeMillis", timeMillis)
                row.put("time", LanLinkHealthMetrics.lanMetricLocalTime(timeMillis))
                row.put("kind", kind)
                row.put("shopId", shopId)
                row.put("localSn", localSn)
                row.put("peerSn", peerSn)
                row.put("address", address)
                row.put("result", result)
                row.put("detail", detail)
                // The row is serialized here and sent as a one-element list under localSn, the
                // same value recorded in the row.
                LanLinkHealthMetrics.appendAsyncRows(localSn, listOf(row.toJSONString()))
            }
        }
    }
}
