/*
 * Bundles one of several deferred actions into a single no-argument function object, picked by
 * classId. The actions are: checking and committing one desk snapshot row, queueing a table
 * cleanup step, settling acknowledged handoff key/value entries, reconciling the order approval
 * queue against a database snapshot, and starting the pickup settings run. Each constructor stores
 * its arguments in the eight captured slots in its own order. invoke casts the same slots back for
 * the matching branch, so a constructor's slot layout and its branch's reads must always change
 * together.
 */
package com.selvero.xyxpos.core.data.desk

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.AndroidPaint
import androidx.compose.ui.unit.isVisible

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.ApprovalQueueSourceContext
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoffIdentity
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderSyncSnapshotCompletenessPolicyFilter
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncEventLedgerRowCommit
import com.selvero.xyxpos.core.diningqueue.DiningQueueRepositoryWriteBlock
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.setting.component.kdsPickupSettingsSectionRun
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceCleanup

import org.json.JSONArray

import kotlinx.coroutines.CoroutineScope

class SnapshotStepAction : () -> Any? {
    /**
     * Chooses the branch in invoke. The typed constructors fix it at 0, 1 or 2, while the last
     * constructor takes it as an argument: 3 selects approval-queue reconciliation and any other
     * value falls to the pickup settings branch.
     */
    private val classId: Int
    private val captured0: Any?
    private val captured1: Any?
    private val captured2: Any?
    private val captured3: Any?
    private val captured4: Any?
    private val captured5: Any?
    private val captured6: Any?
    private val captured7: Any?

    constructor(
        paint: AndroidPaint,
        row: Any?,
        idCounts: Map<Long, Int>,
        readRow: (JSONObject) -> Any?,
        idOf: (Any) -> Number,
        table: String,
        afterWrite: Function1<*, *>,
        writeRow: Function1<*, *>,
    ) {
        // Branch 0 layout: paint, raw row, id occurrence counts, row reader, id extractor, table
        // name, post-write callback and row writer.
        classId = 0
        captured0 = paint
        captured1 = row
        captured2 = idCounts
        captured3 = readRow
        captured4 = idOf
        captured5 = table
        captured6 = afterWrite
        captured7 = writeRow
    }

    constructor(
        database: CoreRoomDatabase,
        acknowledged: JSONArray,
        before: LinkedHashMap<String, String>,
        identity: MasterBusinessHandoffIdentity,
        remaining: JSONArray,
        recoveryValue: String,
        original: String,
        response: org.json.JSONObject,
    ) {
        // Here remaining goes to slot 7 and original to slot 4, matching the reads in branch 2.
        classId = 2
        captured0 = database
        captured1 = acknowledged
        captured2 = before
        captured3 = identity
        captured7 = remaining
        captured5 = recoveryValue
        captured4 = original
        captured6 = response
    }

    constructor(
        rows: DeskSnapshotWriter.Rows,
        paint: AndroidPaint,
        table: String,
        cleanup: () -> Any?,
        map: Map<*, *>,
        afterCleanup: Function1<*, *>,
        onFinish: Function1<*, *>,
        readRow: Function1<*, *>,
    ) {
        classId = 1
        captured1 = rows
        captured0 = paint
        captured5 = table
        captured7 = cleanup
        captured2 = map
        captured4 = afterCleanup
        captured6 = onFinish
        captured3 = readRow
    }

    constructor(
        first: Any?,
        second: Any?,
        token: ShopDataScopeToken,
        third: Any?,
        fourth: Any?,
        fifth: Any?,
        sixth: Any?,
        seventh: Any?,
        classId: Int,
    ) {
        // token always lands in slot 2, which branch 3 and the fallback branch both read as
        // ShopDataScopeToken. Note that fourth goes to slot 7 and seventh to slot 5.
        this.classId = classId
        captured0 = first
        captured1 = second
        captured2 = token
        captured3 = third
        captured7 = fourth
        captured4 = fifth
        captured6 = sixth
        captured5 = seventh
    }

    /**
     * Every cast below relies on the slot layout of the constructor that set classId, so a
     * mismatch only shows up as a ClassCastException when invoke runs.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                val paint = captured0 as AndroidPaint
                val row = captured1
                val map = captured2 as Map<Long, Int>
                val readRow = captured3 as (JSONObject) -> Any?
                val idOf = captured4 as (Any) -> Number
                val table = captured5 as String
                val afterWrite = captured6 as Function1<*, *>
                val writeRow = captured7 as Function1<*, *>
                val rowJson = AndroidPaint.requireRow(row)
                val rawId = AndroidPaint.rawId(rowJson)
                // A row without an id fails here with IllegalArgumentException before any
                // duplicate check.
                val id = requireNotNull(rawId).toLong()
                val seen = map[id]
                // The counts must map this id to exactly 1. If id 7 occurred twice (count 2) or is
                // absent (null), require throws with table and id, and nothing is committed.
                require(seen == 1) { "餐桌资料主键重复 table=$table id=$id" }
                val entity = requireNotNull(readRow(rowJson))
                // The reader must return a non-null entity whose own id equals the row id, so an
                // entity cannot be written under a different key.
                require(idOf(entity).toLong() == id)
                paint.commit(
                    SyncEventLedgerRowCommit(paint, table, id, afterWrite, entity, writeRow),
                    false,
                )
            }
            1 -> {
                val rows = captured1 as DeskSnapshotWriter.Rows
                val paint = captured0 as AndroidPaint
                val table = captured5 as String
                val cleanup = captured7 as () -> Any?
                val map = captured2 as Map<*, *>
                val afterCleanup = captured4 as Function1<*, *>
                val onFinish = captured6 as Function1<*, *>
                val readRow = captured3 as Function1<*, *>
                // Cleanup is queued only for a row set that is both present and complete;
                // otherwise this branch does nothing and returns Unit.
                if (rows.present && rows.complete) {
                    paint.step_2(
                        "cleanup table=$table",
                        OrderSyncTaskServiceCleanup(cleanup, map, afterCleanup, paint, table, onFinish, readRow),
                    )
                }
            }
            2 -> {
                val database = captured0 as CoreRoomDatabase
                val acknowledged = captured1 as JSONArray
                val before = captured2 as LinkedHashMap<String, String>
                val identity = captured3 as MasterBusinessHandoffIdentity
                val remaining = captured7 as JSONArray
                val recoveryValue = captured5 as String
                val original = captured4 as String
                val response = captured6 as org.json.JSONObject
                val auxiliary = database.coreKeyValueDao()
                // Each acknowledged value must equal the value recorded in before for the same
                // key, or require throws. Entries deleted earlier in this loop are not put back by
                // this code.
                for (index in 0 until acknowledged.length()) {
                    val entry = acknowledged.getJSONObject(index)
                    val key = entry.getString("key")
                    val value = entry.getString("value")
                    require(before[key] == value) {
                        "FORMER_MASTER_ACK_CHANGED key=$key value=$value original=$original response=$response"
                    }
                    auxiliary.deleteByKeyAndValue(key, value)
                }
                // The recovery key joins the shop's recovery prefix with the transaction id,
                // giving one recovery entry per transaction.
                val recoveryKey = MasterBusinessHandoff.recoveryPrefix(identity.token.shopId) + identity.transactionId
                // With nothing remaining, the shop's export entry and the recovery entry are
                // deleted by key and recoveryValue, and the branch returns the second delete's
                // result. Otherwise original is stored under the recovery key, replacing any
                // earlier value.
                return if (remaining.length() == 0) {
                    auxiliary.deleteByKeyAndValue("master_handoff_export:" + identity.token.shopId, recoveryValue)
                    auxiliary.deleteByKeyAndValue(
                        recoveryKey,
                        recoveryValue,
                    )
                } else {
                    auxiliary.insertOrReplace(CoreKeyValueEntity(recoveryKey, original))
                    Unit
                }
            }
            3 -> {
                val source = captured0 as BackendOrderRecoverySource?
                val effectiveTimes = captured1 as LinkedHashMap<Long, Long>
                val shop = captured2 as ShopDataScopeToken
                val details = captured3 as ArrayList<OrderInfoDetailEntity>
                val targetIds = captured7 as Set<Long>
                val manualIds = captured4 as HashSet<Long>
                val sourceContext = captured6 as ApprovalQueueSourceContext
                val sourceTypes = sourceContext.orderTypeByDetailId
                val orders = sourceContext.ordersById
                val approvalSources = captured5 as Set<String>
                // A null source skips the currency check, while a present one must pass it before
                // any queue state changes.
                source?.requireCurrent()
                val fullSnapshotDetailIds = details
                    .mapNotNull(OrderInfoDetailEntity::id)
                    .toHashSet()
                val staleIds = effectiveTimes.entries.asSequence()
                    .filter(OrderSyncSnapshotCompletenessPolicyFilter(shop.shopId, fullSnapshotDetailIds, 1))
                    .map { it.key }
                    .toSet()
                var changed = false
                // The remove call sits before the || so it runs for every stale id even once
                // changed is true; swapping the operands would skip later removals. The auto-open
                // event is kept for ids in manualIds.
                staleIds.forEach { id ->
                    changed = OrderApproveQueueManager.queue.remove(id) != null || changed
                    OrderApproveQueueManager.reliableSnapshotDetailIds.remove(id)
                    if (id !in manualIds) {
                        OrderApproveQueueManager.autoOpenEventStore.remove(id)
                    }
                }
                if (staleIds.isNotEmpty()) {
                    CoreLogger.i(
                        "ApproveQueue",
                        "数据库状态清理不可展示审核队列 count=${staleIds.size} detailIds=${staleIds.joinToString()}",
                    )
                }
                // A detail is approval-visible only if both the area check and isVisible accept
                // it; a null detail id yields a null source type.
                val approvalVisibleDetails = details.filter { detail ->
                    val orderId = detail.orderId
                    val detailId = detail.id
                    OrderApproveQueueManager.isApprovalAreaVisible(
                        detail,
                        orders[orderId],
                        sourceTypes[detailId],
                    ) &&
                        isVisible(
                            approvalSources,
                            detail.source,
                            detailId?.let(sourceTypes::get),
                        )
                }
                val detailIds = approvalVisibleDetails
                    .mapNotNull(OrderInfoDetailEntity::id)
                    .toHashSet()
                // This runs after the stale removals, so a stale id that is also in targetIds is
                // marked reliable again.
                OrderApproveQueueManager.reliableSnapshotDetailIds += targetIds
                // Snapshot details that are not approval-visible lose their queue entry; for
                // example a detail 40 rejected by isVisible is removed. Null ids are skipped.
                details.asSequence()
                    .mapNotNull(OrderInfoDetailEntity::id)
                    .filterNot(detailIds::contains)
                    .forEach { id ->
                        changed = OrderApproveQueueManager.queue.remove(id) != null || changed
                    }
                // Only current-shop details are merged and returned; merging does not set changed.
                val visibleDetails = approvalVisibleDetails
                    .filter(OrderApproveQueueManager::isCurrentShopDetail)
                visibleDetails.forEach { detail ->
                    val detailId = detail.id
                    OrderApproveQueueManager.merge(
                        detail,
                        detailId?.let(sourceTypes::get),
                        approvalSources,
                        orders,
                    )
                }
                // The refresh runs only when at least one queue entry was actually removed.
                if (changed) {
                    OrderApproveQueueManager.refreshCurrentAndCount()
                }
                return visibleDetails
            }
            else -> {
                // The fallback unpacks context, states, token and scope and starts the pickup
                // settings run with a new write block built over context and state.
                val context = captured0 as Context
                val state = captured1 as MutableState<*>
                val token = captured2 as ShopDataScopeToken
                val scope = captured3 as CoroutineScope
                kdsPickupSettingsSectionRun(
                    token, scope, captured7 as MutableState<*>, captured4 as Function2<*, *, *>, context,
                    captured6 as MutableState<*>, captured5 as MutableState<*>,
                    DiningQueueRepositoryWriteBlock(context, state, null, 11),
                )
            }
        }
        // Branches 0, 1 and the fallback end here with Unit; branches 2 and 3 return earlier with
        // their own results.
        return Unit
    }
}
