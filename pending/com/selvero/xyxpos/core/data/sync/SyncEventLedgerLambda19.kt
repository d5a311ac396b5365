/*
 * Packs the captured arguments of many different deferred actions into one zero-argument function,
 * with an integer case selector choosing the action when invoke runs. The actions include
 * completing or rejecting sync outbox events, a check-then-write on a paint owner, applying one
 * pushed goods or package record, committing a shift handover receipt, running handoff, reset and
 * login-session work in database transactions, merging an imported order, recording a confirmed
 * member recharge, and building an activation result. Every constructor stores its values in the
 * same six slots (target, label, id, detail, payload, extra), but which value goes in which slot
 * differs per constructor. invoke casts the slots back to the types its branch expects, so a
 * slot's meaning depends on caseId. Repeated calls repeat the side effects, apart from the checks
 * some branches make before acting.
 */
package com.selvero.xyxpos.core.data.sync

import android.content.Context
import androidx.compose.ui.graphics.AndroidPaint
import androidx.room.util.CursorUtil
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.elvishew.xlog.Logger
import com.selvero.xyxpos.core.base.FlowTraceUiLambda
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueDao
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.AssPackageGoodsEntity
import com.selvero.xyxpos.core.data.goods.GoodsAggregateSnapshotWriter
import com.selvero.xyxpos.core.data.goods.GoodsInfoEntity
import com.selvero.xyxpos.core.data.goods.GoodsInfoManager
import com.selvero.xyxpos.core.data.goods.GoodsInfoManagerLambda4
import com.selvero.xyxpos.core.data.goods.`GoodsInfoManager$$ExternalSyntheticLambda56`
import com.selvero.xyxpos.core.data.goods.`GoodsInfoManager$$ExternalSyntheticLambda57`
import com.selvero.xyxpos.core.data.goods.`GoodsInfoManager$$ExternalSyntheticLambda60`
import com.selvero.xyxpos.core.data.goods.`GoodsInfoManager$applyRemoteSinglePackage$$inlined$sortedBy$1`
import com.selvero.xyxpos.core.data.goods.ParsedSingleGoodsPayload
import com.selvero.xyxpos.core.data.goods.SingleGoodsPayload
import com.selvero.xyxpos.core.data.handover.HandoverBusinessCommands
import com.selvero.xyxpos.core.data.handover.HandoverCommandSource
import com.selvero.xyxpos.core.data.member.`MemberRechargeLocalRepository$$ExternalSyntheticLambda0`
import com.selvero.xyxpos.core.data.member.MemberRechargeRecordEntity
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.`MasterBusinessHandoff$$ExternalSyntheticLambda15`
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.reset.BusinessDataResetDatabaseResult
import com.selvero.xyxpos.core.data.reset.`BusinessDataResetManager$$ExternalSyntheticLambda5`
import com.selvero.xyxpos.core.data.reset.BusinessDataResetScope
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot
import com.selvero.xyxpos.core.data.staff.PosStaffLoginSession
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreAccessTokenConfirmation
import com.selvero.xyxpos.core.preference.CorePreferenceCache
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.util.ADManagerUtilLambda10
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.activation.ActivationCheckResult
import com.selvero.xyxpos.ordersystem.device.DeviceRemoteInfo
import com.selvero.xyxpos.ordersystem.device.DeviceShopBindingRefreshResult
import com.selvero.xyxpos.sync.recovery.`BootstrapFileWire$$ExternalSyntheticLambda2`
import com.hjq.toast.ToastParams
import java.io.Serializable
import java.math.BigDecimal
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.ConnectionPool
import okhttp3.Dispatcher

/**
 * Shared callback holder: [caseId] selects which captured action [invoke] runs.
 */
class SyncEventLedgerLambda19 : Function0<Any?> {
    /**
     * Selects the invoke branch. The dedicated constructors fix it to 1 through 10 or 12. Cases 0
     * and 11 have no dedicated constructor and can only come from the constructor that takes
     * caseId. Any value without its own branch, 12 included, runs the else branch.
     */
    val caseId: Int
    /**
     * Holds the database in cases 0 and 4 through 11. It holds the paint in case 1, the
     * already-claimed relation id set in cases 2 and 3, and the nullable binding refresh result in
     * the else branch.
     */
    val target: Any?
    val label: Any?
    val id: Long
    /**
     * Together with label and id, these slots change meaning per case. id is the shop id compared
     * against the outbox in cases 0 and 11, the goods id in 2, the package id in 3, the staff id
     * in 4, the order id in 6, the recharge id in 7, and the timestamp returned inside the
     * activation result in the else branch. Elsewhere it is simply forwarded to the wrapped
     * action.
     */
    val detail: Any?
    val payload: Any?
    val extra: Any?

    constructor(
        id: Long, dao: CoreKeyValueDao, database: CoreRoomDatabase, label: String,
        reference: String, batches: ArrayList<*>
    ) {
        // Case 5. The batch list, dao, label and reference are replayed, together with id, into a
        // single handoff action that invoke runs inside a database transaction.
        this.caseId = 5
        this.target = database
        this.payload = batches
        this.id = id
        this.extra = dao
        this.label = label
        this.detail = reference
    }

    /**
     * Case 8. The counter is a LongRef handed to the reset action, so any count that action writes
     * can be read through the same reference after invoke.
     */
    constructor(
        id: Long, entity: CoreKeyValueEntity, database: CoreRoomDatabase,
        token: ShopDataScopeToken, reason: String, counter: Ref.LongRef
    ) {
        this.caseId = 8
        this.target = database
        this.detail = token
        this.id = id
        this.label = reason
        this.payload = entity
        this.extra = counter
    }

    /**
     * Case 1. read and write are stored untyped; invoke casts them to a function of Long and a
     * function of any value. Because these are unchecked generic casts, functions with other
     * parameter types fail only when they are called.
     */
    constructor(
        paint: AndroidPaint, ownerName: String, id: Long, read: Function1<*, *>,
        expected: Any?, write: Function1<*, *>
    ) {
        this.caseId = 1
        this.target = paint
        this.label = ownerName
        this.id = id
        this.detail = read
        this.payload = expected
        this.extra = write
    }

    /**
     * Case 7. target is the database used to fetch the master receipt, and payload is the database
     * whose recharge records are read and written; they may be the same instance. receipt is a
     * shared reference that invoke fills with the fetched receipt.
     */
    constructor(
        entity: CoreKeyValueEntity, id: Long, token: ShopDataScopeToken,
        database: CoreRoomDatabase, recordDatabase: CoreRoomDatabase, receipt: Ref.ObjectRef<*>
    ) {
        this.caseId = 7
        this.label = entity
        this.id = id
        this.detail = token
        this.target = database
        this.payload = recordDatabase
        this.extra = receipt
    }

    /**
     * Case 10. Both the new and the previous login session, the staff list and the coroutine
     * context are forwarded unchanged into one transaction action.
     */
    constructor(
        database: CoreRoomDatabase, session: PosStaffLoginSession, staff: List<*>,
        context: CoroutineContext, id: Long, previousSession: PosStaffLoginSession
    ) {
        this.caseId = 10
        this.target = database
        this.label = session
        this.detail = staff
        this.payload = context
        this.id = id
        this.extra = previousSession
    }

    /**
     * The generic constructor, and the only way to build cases 0 and 11. For case 0, detail and
     * payload are the expected event type and aggregate id, and extra must be a Ref.BooleanRef;
     * the Kotlin Ref classes are Serializable, so one fits this parameter. For case 11, detail is
     * the target device serial, payload the rejection reason and extra the message.
     */
    constructor(
        database: CoreRoomDatabase, eventId: String, shopId: Long, primaryValue: String,
        secondaryValue: String, extra: Serializable, caseId: Int
    ) {
        this.caseId = caseId
        this.target = database
        this.label = eventId
        this.id = shopId
        this.detail = primaryValue
        this.payload = secondaryValue
        this.extra = extra
    }

    /**
     * Case 6. source is nullable; when it is null, invoke skips the requireCurrent check and goes
     * straight to merging.
     */
    constructor(
        source: BackendOrderRecoverySource?, entity: OrderInfoDetailEntity, wire: String,
        database: CoreRoomDatabase, token: ShopDataScopeToken, orderId: Long
    ) {
        this.caseId = 6
        this.detail = source
        this.payload = entity
        this.label = wire
        this.target = database
        this.extra = token
        this.id = orderId
    }

    /**
     * Case 9. The token goes into payload and the reset scope into extra. Case 8 stores its token
     * in detail instead, so each branch reads its own slot layout.
     */
    constructor(
        token: ShopDataScopeToken, database: CoreRoomDatabase, scope: BusinessDataResetScope,
        reason: String, operator: String, id: Long
    ) {
        this.caseId = 9
        this.payload = token
        this.target = database
        this.extra = scope
        this.label = reason
        this.detail = operator
        this.id = id
    }

    /**
     * Case 12. invoke requires remoteInfo to be non-null and reads its delegate as
     * DeviceRemoteInfo. The timestamp is stored in id and passed through to the activation result.
     */
    constructor(
        deviceSn: String, result: DeviceShopBindingRefreshResult?, remoteInfo: ConnectionPool?,
        context: Context, timestamp: Long, confirmation: CoreAccessTokenConfirmation?
    ) {
        this.caseId = 12
        this.label = deviceSn
        this.target = result
        this.detail = remoteInfo
        this.payload = context
        this.id = timestamp
        this.extra = confirmation
    }

    /**
     * Case 3. relationsByPackage supplies extra package relation rows keyed by package id. These
     * are appended to the merged copies when the row state allows it.
     */
    constructor(
        relationIds: Set<*>, packageId: Long, params: ToastParams, copies: List<*>,
        rows: GoodsAggregateSnapshotWriter.Rows, relationsByPackage: LinkedHashMap<*, *>,
        otherRows: GoodsAggregateSnapshotWriter.Rows
    ) {
        this.caseId = 3
        this.target = relationIds
        this.id = packageId
        this.label = params
        this.detail = copies
        this.payload = rows
        this.extra = relationsByPackage
    }

    /**
     * Case 2. rowsByField and relationsByField are keyed by relation field name. Any field whose
     * rows are present must also be a key of relationsByField, or getValue throws
     * NoSuchElementException.
     */
    constructor(
        relationIds: Set<*>, goodsId: Long, params: ToastParams, copies: List<*>,
        rowsByField: LinkedHashMap<*, *>, rows: GoodsAggregateSnapshotWriter.Rows,
        relationsByField: LinkedHashMap<*, *>
    ) {
        this.caseId = 2
        this.target = relationIds
        this.id = goodsId
        this.label = params
        this.detail = copies
        this.payload = rowsByField
        this.extra = relationsByField
    }

    /**
     * Case 4. invoke calls beforeCommit first and hands it again to the shift encoder. id is the
     * staff id that the handover receipt must match.
     */
    constructor(
        beforeCommit: Function0<*>, database: CoreRoomDatabase, token: ShopDataScopeToken,
        snapshot: PosShiftSessionSnapshot, dao: CoreKeyValueDao, scope: CoroutineScope,
        staffId: Long, source: HandoverCommandSource, flag: Boolean
    ) {
        this.caseId = 4
        this.label = beforeCommit
        this.target = database
        this.detail = token
        this.payload = snapshot
        this.extra = dao
        this.id = staffId
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        // Each branch casts the slots to what its constructor stored; a wrong slot type throws
        // ClassCastException. Most branches return Unit. Case 1 returns 0 or 1, case 4 a JSON
        // object, case 9 the reset result, the else branch an activation result, and case 6
        // whatever its last notification call returns.
        return when (caseId) {
            // Completes an outbox event. Nothing changes unless an outbox exists for the event id
            // and its shop id equals id. When nothing changes, removed keeps the value the caller
            // gave it.
            0 -> {
                val database = target as CoreRoomDatabase
                val eventId = label as String
                val expectedEventType = detail as String
                val expectedAggregateId = payload as String
                val removed = extra as Ref.BooleanRef
                val dao = database.syncLedgerDao() as SyncLedgerDao_Impl
                val outbox = dao.getOutbox(eventId)
                if (outbox != null && outbox.shopId == id) {
                    val now = System.currentTimeMillis()
                    val state = try {
                        // validate yields the delivery state and may throw. On a throw the outbox
                        // is quarantined, and return Unit leaves invoke at once, so no completion
                        // is attempted.
                        RxJavaPlugins.validate(outbox)
                    } catch (e: Throwable) {
                        SyncEventLedger.quarantineOutboxIntegrityFailure(dao, outbox, e, now)
                        return Unit
                    }
                    // Every condition must hold. For example, a row with backendRequired true and
                    // backendAcknowledged false is left alone, and so is a row with any terminal
                    // rejection or a blank expected value.
                    if (!expectedEventType.isBlank()
                        && !expectedAggregateId.isBlank()
                        && outbox.eventType == expectedEventType
                        && outbox.aggregateId == expectedAggregateId
                        && (!outbox.backendRequired || outbox.backendAcknowledged)
                        && outbox.state != "NEEDS_REVIEW"
                        && state.terminalRejections.isEmpty()
                    ) {
                        // removed becomes true only when the update reports at least one changed
                        // row.
                        removed.element = dao.updateOutboxAfterMemberRemoved(
                            outbox.shopId, now, outbox.eventId, "[]", "[]", "COMPLETED"
                        ) > 0
                    }
                }
                Unit
            }
            1 -> {
                val paint = target as AndroidPaint
                val ownerName = label as String
                val read = detail as Function1<Long, Any?>
                val write = extra as Function1<Any?, Any?>
                // The owner check runs before any read, so a failing check throws before read or
                // write is called.
                paint.checkOwner(id, ownerName)
                // 0 when the current value already matches, 1 after writing it
                if (read(id) == payload) {
                    0
                } else {
                    write(payload)
                    1
                }
            }
            // Applies one pushed goods record. It merges the stored copies, rebuilds a payload
            // holding only this goods id and its relations, validates it, parses it into entity
            // lists and writes them under a cache mutation scoped to the captured shop token.
            2 -> {
                val relationIds = target as Set<Long>
                val params = label as ToastParams
                val copies = detail as List<JSONObject>
                val rowsByField = payload as LinkedHashMap<String, GoodsAggregateSnapshotWriter.Rows>
                val relationsByField = extra as LinkedHashMap<String, Map<Long, List<JSONObject>>>
                val goodsId = id
                // A goods id already present among the claimed relation ids fails with
                // IllegalArgumentException before any merging.
                require(!relationIds.contains(goodsId)) { "关系主键跨商品冲突 goodsId=$goodsId" }
                val merged = ToastParams.mergeCopies(copies, SingleGoodsPayload.relationReferences.keys)
                for ((field, rows) in rowsByField) {
                    // Example: if the field's rows are present but not complete and
                    // relationsByField has no entry for this goods id, the field is skipped and
                    // stays as mergeCopies left it. If the rows are complete but there is no
                    // entry, the field is rewritten with its own relations plus an empty list.
                    if (rows.present && (rows.complete || relationsByField.getValue(field).containsKey(goodsId))) {
                        val extraRelations = relationsByField.getValue(field)[goodsId] ?: emptyList()
                        merged.put(
                            field,
                            JSONArray(SingleGoodsPayload.relations(merged[field], field) + extraRelations)
                        )
                    }
                }
                // batchNo is used only in the log lines; a non-String interceptor throws
                // ClassCastException.
                val batchNo = params.interceptor as String
                // The token is captured once, so the shop id, the cache mutation and the write
                // action all use the same shop scope.
                val token = ShopDataScope.captureToken()
                require(goodsId > 0L) { "单菜品更新缺少有效 dataId" }
                val shopId = token.shopId
                val unwrapped = SingleGoodsPayload.`select$unwrap`(merged)
                val goodsInfoList = unwrapped["goodsInfoList"] as? JSONArray ?: error("菜品列表不是数组")
                // Ids are compared through toString and toLongOrNull, so the string "5" and the
                // number 5 both match goods id 5. Two entries with id 5 give count=2 and fail the
                // requirement below.
                val targets = goodsInfoList.filterIsInstance<JSONObject>()
                    .filter { it["id"]?.toString()?.toLongOrNull() == goodsId }
                require(targets.size == 1) { "单菜品目标缺失或重复 id=$goodsId count=${targets.size}" }
                val targetGoods = targets.single()
                SingleGoodsPayload.requireIdentity(targetGoods, true)
                // scoped keeps only the target goods and the top-level relation rows pointing at
                // it. A relation field absent from the payload stays absent, which the presence
                // flags below rely on.
                val scoped = JSONObject()
                scoped.put("goodsInfoList", JSONArray(listOf(targetGoods)))
                for ((field, referenceKey) in SingleGoodsPayload.relationReferences) {
                    val relations = ArrayList<JSONObject>()
                    if (targetGoods.containsKey(field)) {
                        val nested = SingleGoodsPayload.relations(targetGoods[field], field)
                        for (relation in nested) {
                            // Relations nested inside the goods object must name this goods id as
                            // parent, or the whole apply fails.
                            require(relation["goodsId"]?.toString()?.toLongOrNull() == goodsId) {
                                "菜品内嵌关系父项不匹配 id=$goodsId field=$field"
                            }
                        }
                        relations.addAll(nested)
                    }
                    if (unwrapped.containsKey(field)) {
                        val value = unwrapped[field]
                        // A present key with a null value becomes an empty array in scoped. That
                        // field then counts as present even though it carries no rows.
                        val items: Iterable<Any?> = (if (value != null) {
                            value as? JSONArray ?: error("商品关系字段不是数组 field=$field")
                        } else {
                            null
                        }) ?: emptyList()
                        val matching = items.filterIsInstance<JSONObject>()
                            .filter { it["goodsId"]?.toString()?.toLongOrNull() == goodsId }
                        scoped.put(field, JSONArray(matching))
                        relations.addAll(matching)
                    }
                    for (relation in relations) {
                        // Label rows are checked with the identity flag false and every other
                        // field with true. Every row must have a positive value under the field's
                        // reference key.
                        SingleGoodsPayload.requireIdentity(relation, field != "assGoodsLabelList")
                        SingleGoodsPayload.requirePositive(relation, referenceKey)
                    }
                    // labels are keyed by their reference column, other relations by row id
                    val grouped = relations.groupBy {
                        (if (field == "assGoodsLabelList") it[referenceKey] else it["id"]).toString()
                    }
                    for ((key, group) in grouped) {
                        // Duplicates are tolerated only when identical under JSONObject equality.
                        // Two rows with the same key but any differing value throw.
                        require(group.distinct().size == 1) { "菜品关系重复且冲突 field=$field key=$key" }
                    }
                }
                val wrapper = JSONObject()
                wrapper.put("goodsInfo", scoped)
                val goodsInfo = wrapper.getJSONObject("goodsInfo") ?: wrapper
                val targetInfo = goodsInfo.getJSONArray("goodsInfoList")
                    ?.mapNotNull { it as? JSONObject }
                    ?.firstOrNull { it.getLongValue("id") == goodsId }
                // Each flag is true when its field appears at the top level of scoped or inside
                // the target goods object. The flags are passed to the write action alongside the
                // parsed lists.
                val presence = GoodsInfoManager.SingleGoodsRelationPresence(
                    goodsInfo.containsKey("assGoodsSpecificationList")
                        || targetInfo != null && targetInfo.containsKey("assGoodsSpecificationList"),
                    goodsInfo.containsKey("assGoodsPracticeList")
                        || targetInfo != null && targetInfo.containsKey("assGoodsPracticeList"),
                    goodsInfo.containsKey("assGoodsIngredientList")
                        || targetInfo != null && targetInfo.containsKey("assGoodsIngredientList"),
                    goodsInfo.containsKey("assGoodsLabelList")
                        || targetInfo != null && targetInfo.containsKey("assGoodsLabelList")
                )
                val info = wrapper.getJSONObject("goodsInfo")
                val goodsRows = ArrayList<GoodsInfoEntity>()
                val specificationDefinitions = ArrayList<Any>()
                val practiceDefinitions = ArrayList<Any>()
                val practiceOptions = ArrayList<Any>()
                val ingredientDefinitions = ArrayList<Any>()
                val ingredientOptions = ArrayList<Any>()
                val specificationRelations = ArrayList<Any>()
                val practiceRelations = ArrayList<Any>()
                val ingredientRelations = ArrayList<Any>()
                val labelRelations = ArrayList<Any>()
                // The goods objects are walked first with all ten accumulators. The top-level
                // relation arrays are then parsed into the same lists, so nested and top-level
                // rows are combined before deduplication.
                GoodsInfoManager.forEachObject(
                    GoodsInfoManager.array(info!!, "goodsInfoList"),
                    `GoodsInfoManager$$ExternalSyntheticLambda60`(
                        goodsRows, specificationDefinitions, practiceDefinitions, practiceOptions,
                        ingredientDefinitions, ingredientOptions, specificationRelations, practiceRelations,
                        ingredientRelations, labelRelations
                    )
                )
                for (item in GoodsInfoManager.array(info, "assGoodsSpecificationList")) {
                    val relation = item as? JSONObject
                    if (relation != null) {
                        GoodsInfoManager.parseAssSpecification(relation, specificationDefinitions, specificationRelations)
                    }
                }
                for (item in GoodsInfoManager.array(info, "assGoodsPracticeList")) {
                    val relation = item as? JSONObject
                    if (relation != null) {
                        GoodsInfoManager.parseAssPractice(relation, practiceDefinitions, practiceOptions, practiceRelations)
                    }
                }
                for (item in GoodsInfoManager.array(info, "assGoodsIngredientList")) {
                    val relation = item as? JSONObject
                    if (relation != null) {
                        GoodsInfoManager.parseAssIngredient(relation, ingredientDefinitions, ingredientOptions, ingredientRelations)
                    }
                }
                for (item in GoodsInfoManager.array(info, "assGoodsLabelList")) {
                    val relation = item as? JSONObject
                    if (relation != null) {
                        labelRelations.add(GoodsInfoManager.toAssGoodsLabelEntity(relation))
                    }
                }
                // Each list is deduplicated by uniqueCopies using its own GoodsInfoManagerLambda4
                // selector.
                val uniqueGoods = with(GoodsInfoManager) { goodsRows.uniqueCopies(GoodsInfoManagerLambda4(11)) }
                val uniqueSpecificationDefinitions = with(GoodsInfoManager) { specificationDefinitions.uniqueCopies(GoodsInfoManagerLambda4(12)) }
                val uniquePracticeDefinitions = with(GoodsInfoManager) { practiceDefinitions.uniqueCopies(GoodsInfoManagerLambda4(13)) }
                val uniquePracticeOptions = with(GoodsInfoManager) { practiceOptions.uniqueCopies(GoodsInfoManagerLambda4(14)) }
                val uniqueIngredientDefinitions = with(GoodsInfoManager) { ingredientDefinitions.uniqueCopies(GoodsInfoManagerLambda4(16)) }
                val uniqueIngredientOptions = with(GoodsInfoManager) { ingredientOptions.uniqueCopies(GoodsInfoManagerLambda4(6)) }
                val uniqueSpecificationRelations = with(GoodsInfoManager) { specificationRelations.uniqueCopies(GoodsInfoManagerLambda4(7)) }
                val uniquePracticeRelations = with(GoodsInfoManager) { practiceRelations.uniqueCopies(GoodsInfoManagerLambda4(8)) }
                val uniqueIngredientRelations = with(GoodsInfoManager) { ingredientRelations.uniqueCopies(GoodsInfoManagerLambda4(9)) }
                val uniqueLabelRelations = with(GoodsInfoManager) { labelRelations.uniqueCopies(GoodsInfoManagerLambda4(10)) }
                val parsed = ParsedSingleGoodsPayload(
                    uniqueGoods, uniqueSpecificationDefinitions, uniquePracticeDefinitions, uniquePracticeOptions,
                    uniqueIngredientDefinitions, uniqueIngredientOptions, uniqueSpecificationRelations,
                    uniquePracticeRelations, uniqueIngredientRelations, uniqueLabelRelations
                )
                // The parsed goods must include the target id and belong to a shop in the current
                // scope; otherwise nothing is written.
                val entity = uniqueGoods.firstOrNull { it.id == goodsId }
                    ?: error("单菜品接口未返回目标菜品 id=$goodsId")
                require(ShopDataScope.contains(entity.deptId)) { "单菜品接口返回了其它店铺数据 id=$goodsId" }
                // These counts are only logged.
                val specificationCount = parsed.goodsSpecifications.size
                val practiceCount = parsed.goodsPractices.size
                val ingredientCount = parsed.goodsIngredients.size
                CoreLogger.i(
                    "RealDataPushApply",
                    "stage=single_goods_apply_begin batchNo=$batchNo shopId=$shopId goodsId=$goodsId" +
                        " specificationDefinitions=$specificationCount practiceDefinitions=$practiceCount" +
                        " ingredientDefinitions=$ingredientCount specificationsPresent=${presence.specifications}" +
                        " practicesPresent=${presence.practices} ingredientsPresent=${presence.ingredients}" +
                        " labelsPresent=${presence.labels}"
                )
                val database = CoreDatabaseManager.getDatabase()
                // The write action fills this counter; it is read only after withCacheMutation
                // returns.
                val affected = Ref.IntRef()
                GoodsInfoManager.withCacheMutation(
                    token,
                    `GoodsInfoManager$$ExternalSyntheticLambda56`(shopId, goodsId, database, entity, presence, parsed, token, affected)
                )
                val affectedRows = affected.element
                CoreLogger.i(
                    "RealDataPushApply",
                    "stage=single_goods_apply_complete batchNo=$batchNo shopId=$shopId goodsId=$goodsId" +
                        " changed=${affectedRows > 0} affectedRows=$affectedRows"
                )
                // Affected rows accumulate in params.duration across applies. For example, two
                // applies changing 3 and 0 rows add 3.
                params.duration += affected.element
                (params.strategy as ArrayList<Any?>).addAll(emptyList())
                Unit
            }
            // Applies one pushed package record in the same way: merge, validate the package and
            // its goods relations, deduplicate, sort and write under the cache mutation.
            3 -> {
                val relationIds = target as Set<Long>
                val params = label as ToastParams
                val copies = detail as List<JSONObject>
                val rows = payload as GoodsAggregateSnapshotWriter.Rows
                val relationsByPackage = extra as LinkedHashMap<Long, List<JSONObject>>
                val packageId = id
                require(!relationIds.contains(packageId)) { "关系主键跨套餐冲突 packageId=$packageId" }
                val merged = ToastParams.mergeCopies(copies, setOf("assPackageGoodsList"))
                // This follows the same rule as the goods case, but the extra rows come from
                // relationsByPackage for this package id.
                if (rows.present && (rows.complete || relationsByPackage.containsKey(packageId))) {
                    val relations = SingleGoodsPayload.relations(merged["assPackageGoodsList"], "assPackageGoodsList")
                    merged.put(
                        "assPackageGoodsList",
                        JSONArray(relations + (relationsByPackage[packageId] ?: emptyList()))
                    )
                }
                val batchNo = params.interceptor as String
                val token = ShopDataScope.captureToken()
                require(packageId > 0L) { "单套餐更新缺少有效 dataId" }
                val shopId = token.shopId
                // A merged object without an "id" key fails with IllegalStateException.
                val packageJson = merged.takeIf { it.containsKey("id") } ?: error("单套餐接口未返回套餐对象")
                SingleGoodsPayload.requireIdentity(packageJson, true)
                val entity = GoodsInfoManager.toGoodsPackageEntity(packageJson)
                val returnedId = entity.id
                // The entity parsed from the payload must carry the requested id. For example,
                // expected=10 with actual=11 throws.
                require(returnedId == packageId) {
                    "单套餐接口返回的套餐与 dataId 不一致 expected=$packageId actual=$returnedId"
                }
                require(ShopDataScope.contains(entity.deptId)) { "单套餐接口返回了其它店铺数据 id=$packageId" }
                // Records whether the key exists at all. An absent list and an empty list both
                // yield zero relations, but the flag passed to the write action differs.
                val relationsPresent = packageJson.containsKey("assPackageGoodsList")
                val relationRows = buildList {
                    for (relation in SingleGoodsPayload.relations(packageJson["assPackageGoodsList"], "assPackageGoodsList")) {
                        SingleGoodsPayload.requireIdentity(relation, true)
                        SingleGoodsPayload.requirePositive(relation, "packageId")
                        SingleGoodsPayload.requirePositive(relation, "goodsId")
                        val relationPackageId = relation.getLong("packageId")
                        val relationGoodsId = relation.getLong("goodsId")
                        // relationId is the value returned by the positivity check, so a missing
                        // or non-positive id throws before the entity is built.
                        val relationId = SingleGoodsPayload.requirePositive(relation, "id")
                        val relationShopId = GoodsInfoManager.relationShopId(relation)
                        val quantity = relation.getInteger("quantity")
                        val price = relation.getBigDecimal("price")
                        val goodsName = relation.getString("goodsName")
                        val stallId = relation.getLong("stallId")
                        add(
                            AssPackageGoodsEntity(
                                relationId, relationShopId, relationPackageId, relationGoodsId,
                                quantity, price, goodsName, stallId
                            )
                        )
                    }
                }
                // This second pass runs after every row is built. A relation naming another
                // package, or a shop outside the scope, fails the whole apply.
                for (relation in relationRows) {
                    val relationPackageId = relation.packageId
                    require(relationPackageId != null && relationPackageId == packageId) {
                        "单套餐接口返回了其它套餐关系 expected=$packageId actual=${relation.packageId}"
                    }
                    require(ShopDataScope.contains(relation.deptId)) {
                        "单套餐接口返回了其它店铺关系 packageId=$packageId"
                    }
                }
                // Rows with the same id collapse to the first one only when all of them are equal;
                // conflicting duplicates throw.
                val uniqueRelations = relationRows.groupBy { it.id }.map { (relationId, group) ->
                    require(group.distinct().size == 1) { "套餐关系重复且冲突 id=$relationId" }
                    group.first()
                }
                val sortedRelations = uniqueRelations.sortedWith(
                    `GoodsInfoManager$applyRemoteSinglePackage$$inlined$sortedBy$1`(0)
                )
                CoreLogger.i(
                    "RealDataPushApply",
                    "stage=single_package_apply_begin batchNo=$batchNo shopId=$shopId packageId=$packageId" +
                        " relationsPresent=$relationsPresent relationCount=${sortedRelations.size}"
                )
                val database = CoreDatabaseManager.getDatabase()
                val affected = Ref.IntRef()
                GoodsInfoManager.withCacheMutation(
                    token,
                    `GoodsInfoManager$$ExternalSyntheticLambda57`(
                        shopId, packageId, database, entity, token, sortedRelations, affected, relationsPresent
                    )
                )
                val affectedRows = affected.element
                CoreLogger.i(
                    "RealDataPushApply",
                    "stage=single_package_apply_complete batchNo=$batchNo shopId=$shopId packageId=$packageId" +
                        " changed=${affectedRows > 0} affectedRows=$affectedRows"
                )
                // The affected count accumulates in params.duration, as in the goods case.
                params.duration += affected.element
                (params.strategy as ArrayList<Any?>).addAll(emptyList())
                Unit
            }
            4 -> {
                val beforeCommit = label as Function0<Any?>
                val database = target as CoreRoomDatabase
                val token = detail as ShopDataScopeToken
                val snapshot = payload as PosShiftSessionSnapshot
                val dao = extra as CoreKeyValueDao
                // beforeCommit runs before the shift and receipt are loaded, so anything it
                // changes is visible to those loads.
                beforeCommit()
                val shiftId = snapshot.shiftId
                val shift = PosShiftSession.loadShiftById(database, token, shiftId)
                val shopId = token.shopId
                // A missing shift throws IllegalArgumentException.
                requireNotNull(shift)
                val record = CursorUtil.`load$module_core_release`(dao, shopId, shiftId)
                // Without a receipt every path throws. A handed-over shift gives
                // IllegalStateException. A missing or available employee fails a requirement.
                // Otherwise HANDOVER_PLANNER_UNAVAILABLE is thrown.
                if (record == null) {
                    check(!shift.handedOver) { "SHIFT_ALREADY_CLOSED" }
                    val employee = requireNotNull((database.employeeUserDao() as Dispatcher).getById(id, shopId))
                    require(!employee.isAvailable)
                    throw IllegalArgumentException("HANDOVER_PLANNER_UNAVAILABLE")
                }
                // The receipt must belong to the same shop, shift and staff as this call before it
                // is committed.
                require(record.shopId == shopId && record.shiftId == shiftId && record.staffId == id) {
                    "HANDOVER_RECEIPT_IDENTITY_CONFLICT"
                }
                val confirmed = HandoverBusinessCommands.commitInCurrentTransaction(database, record, token)
                // The returned object carries the shop id, the encoded receipt and the encoded
                // confirmed shift.
                org.json.JSONObject()
                    .put("shopId", shopId)
                    .put("record", CursorUtil.encode(record))
                    .put("shift", PosShiftSession.encodeConfirmedShift(confirmed, token, beforeCommit, database))
            }
            5 -> {
                val database = target as CoreRoomDatabase
                val batches = payload as ArrayList<*>
                val dao = extra as CoreKeyValueDao
                val handoffLabel = label as String
                val reference = detail as String
                // The transaction's return value is discarded; this branch always returns Unit
                // unless the action throws.
                database.runInTransaction(
                    `MasterBusinessHandoff$$ExternalSyntheticLambda15`(id, dao, database, handoffLabel, reference, batches)
                )
                Unit
            }
            6 -> {
                val source = detail as BackendOrderRecoverySource?
                val entity = payload as OrderInfoDetailEntity
                val orderWire = label as String
                val database = target as CoreRoomDatabase
                val token = extra as ShopDataScopeToken
                // A non-null source must still be current, or its check can stop the merge before
                // any change is made.
                source?.requireCurrent()
                // The order is merged into the approve queue first, and only then are the change
                // notification and the import listeners fired.
                OrderApproveQueueManager.merge(entity, orderWire, null)
                OrderSyncBridge.notifyOrderChanged(database, token, id)
                OrderSyncBridge.notifyRemoteOrderImportedListenersOnly(id)
            }
            7 -> {
                val entity = label as CoreKeyValueEntity
                val token = detail as ShopDataScopeToken
                val database = target as CoreRoomDatabase
                val recordDatabase = payload as CoreRoomDatabase
                val receiptRef = extra as Ref.ObjectRef<org.json.JSONObject?>
                // The pending entry's value must be JSON with an "input" object; otherwise
                // org.json throws JSONException.
                val input = org.json.JSONObject(entity.value).getJSONObject("input")
                val rechargeId = id
                val receipt = ClosedDoubleRange.`requireReceipt$module_core_release`(rechargeId, database, token)
                val shopId = token.shopId
                // The receipt is stored before the payment check, so the caller can see it even
                // when that check fails.
                receiptRef.element = receipt
                val result = PayStatus.decodeResult(receipt.getJSONObject("payment"))
                // Either the decoded payment status or the receipt's verifiedStatus being PAID is
                // enough.
                require(result.payStatus == PayStatus.PAID || receipt.optString("verifiedStatus") == "PAID") {
                    "RECHARGE_NOT_CONFIRMED_BY_MASTER"
                }
                // A record that already exists for this recharge id and shop is left untouched, so
                // repeated invokes insert at most once.
                if ((recordDatabase.memberRechargeRecordDao() as Logger).getById(rechargeId, shopId) == null) {
                    // Nullable inputs become null via isNull. The amount is parsed from its string
                    // form into BigDecimal. A missing converted pay time falls back to the current
                    // UTC time.
                    val record = MemberRechargeRecordEntity(
                        rechargeId,
                        shopId,
                        input.getLong("vipMemId"),
                        if (input.isNull("staffId")) null else input.getLong("staffId"),
                        if (input.isNull("createBy")) null else input.getString("createBy"),
                        BigDecimal(input.getString("amount")),
                        receipt.getString("typeCode"),
                        receipt.getString("label"),
                        receipt.getLong("methodId"),
                        if (receipt.isNull("channelId")) null else receipt.getLong("channelId"),
                        result.payNo,
                        CoreTimeManager.utcDateTimeToStorage(result.payTime) ?: CoreTimeManager.currentUtcDateTime(),
                        null
                    )
                    require(record.shopId == shopId) { "充值记录门店不匹配" }
                    // The tracking label includes the token and the identity hash of the record
                    // database.
                    CoreAppUpdateBusinessWork.track(
                        "shop-transaction token=$token database=${System.identityHashCode(recordDatabase)}",
                        ADManagerUtilLambda10(
                            recordDatabase,
                            token,
                            FlowTraceUiLambda(5),
                            `MemberRechargeLocalRepository$$ExternalSyntheticLambda0`(recordDatabase, record, token),
                            1
                        )
                    )
                }
                Unit
            }
            8 -> {
                val database = target as CoreRoomDatabase
                val token = detail as ShopDataScopeToken
                val reason = label as String
                val entity = payload as CoreKeyValueEntity
                val archivedCount = extra as Ref.LongRef
                // The reset action runs in one transaction and returns the archived entries.
                val archived = database.runInTransaction(
                    `BusinessDataResetManager$$ExternalSyntheticLambda5`(id, entity, database, token, reason, archivedCount)
                ) as List<CoreKeyValueEntity>?
                for (mutation in archived!!) {
                    CoreLogger.i(
                        "ConfirmedMutation",
                        "pending mutation archived by reset shopId=${token.shopId} key=${mutation.key}"
                    )
                }
                Unit
            }
            9 -> {
                val token = payload as ShopDataScopeToken
                val database = target as CoreRoomDatabase
                val resetScope = extra as BusinessDataResetScope
                val reason = label as String
                val operator = detail as String
                // Starts empty, so the log loop is safe if the reset action never assigns a list.
                val archivedRef = Ref.ObjectRef<List<CoreKeyValueEntity>>()
                archivedRef.element = emptyList()
                val result = ShopDataScope.withUnchanged(
                    token,
                    `BootstrapFileWire$$ExternalSyntheticLambda2`(id, database, resetScope, token, reason, operator, archivedRef)
                ) as BusinessDataResetDatabaseResult
                for (mutation in archivedRef.element) {
                    CoreLogger.i(
                        "ConfirmedMutation",
                        "pending mutation archived by reset shopId=${token.shopId} key=${mutation.key}"
                    )
                }
                // The reset result is returned from invoke as produced inside withUnchanged.
                result
            }
            10 -> {
                val database = target as CoreRoomDatabase
                val session = label as PosStaffLoginSession
                val staff = detail as List<*>
                val context = payload as CoroutineContext
                val previousSession = extra as PosStaffLoginSession
                // The session action runs inside one transaction, and its result is discarded.
                database.runInTransaction(
                    `MasterBusinessHandoff$$ExternalSyntheticLambda15`(database, session, staff, context, id, previousSession)
                )
                Unit
            }
            // Records a terminal rejection from one target device. It does so only when the outbox
            // belongs to shop id, is listed in the target serials and is not yet acknowledged by
            // that device.
            11 -> {
                val database = target as CoreRoomDatabase
                val eventId = label as String
                val targetSn = detail as String
                val reason = payload as String
                val message = extra as String
                val dao = database.syncLedgerDao() as SyncLedgerDao_Impl
                val outbox = dao.getOutbox(eventId)
                if (outbox != null && outbox.shopId == id) {
                    val state = try {
                        // As in case 0, a failing validate quarantines the outbox and returns from
                        // invoke without recording the rejection.
                        RxJavaPlugins.validate(outbox)
                    } catch (e: Throwable) {
                        SyncEventLedger.quarantineOutboxIntegrityFailure(dao, outbox, e, System.currentTimeMillis())
                        return Unit
                    }
                    if (state.targetSns.contains(targetSn)) {
                        val acknowledgedSns = state.acknowledgedSns
                        if (!acknowledgedSns.contains(targetSn)) {
                            // A blank reason falls back to the ORDER_IMPORT_REJECTED code.
                            val rejectionReason = if (reason.isBlank()) "ORDER_IMPORT_REJECTED" else reason
                            val now = System.currentTimeMillis()
                            val rejection = SyncOutboxTargetRejection(now, targetSn, rejectionReason, message)
                            // replace any earlier rejection of the same target
                            val otherRejections = state.terminalRejections.filter { it.targetSn != targetSn }
                            // Example: rejections [A old, B] plus a new rejection of A become [B,
                            // A new]. The new rejection's time is passed as the update time.
                            SyncEventLedger.updateDeliveryState(
                                dao,
                                outbox,
                                acknowledgedSns,
                                otherRejections + rejection,
                                rejection.rejectedAtMillis
                            )
                        }
                    }
                }
                Unit
            }
            else -> {
                // Builds the active activation result after confirming that the device identity
                // and shop binding have not changed since the request.
                val deviceSn = label as String
                val refreshResult = target as DeviceShopBindingRefreshResult?
                val remoteInfo = detail as ConnectionPool?
                val context = payload as Context
                val confirmation = extra as CoreAccessTokenConfirmation?
                check(DeviceIdentifierUtils.cachedDeviceSn() == deviceSn) { "设备绑定身份已变化，请重试" }
                // The check just above throws IllegalStateException when the cached device serial
                // no longer equals the captured one. A non-null refresh result must also still
                // match the current shop scope.
                if (refreshResult != null) {
                    ShopDataScope.requireUnchanged(refreshResult.shopToken)
                }
                // A null remote info throws IllegalArgumentException.
                val info = requireNotNull(remoteInfo)
                // A null deptId throws NullPointerException before anything is cached.
                val shopId: Long = (info.delegate as DeviceRemoteInfo).deptId!!
                // The activation status is cached before the result is built, and only after every
                // identity check has passed.
                CorePreferenceCache.saveCachedActivationStatus(context)
                CoreLogger.i(
                    "ActivationRepository",
                    "activation response active shopId=$shopId cached=true"
                )
                // The result carries the shop id, the remote info, the refresh result, the
                // captured timestamp and the token confirmation.
                ActivationCheckResult.Active(shopId, info, refreshResult, id, confirmation)
            }
        }
    }
}
