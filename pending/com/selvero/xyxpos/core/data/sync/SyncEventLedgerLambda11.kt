/*
 * Adds a candidate sync outbox event and, when the insert returns -1, reconciles the candidate
 * with the row already stored under that eventId instead. The insert, the read-back and the
 * identity comparison each run through CoreErrorLogStore.sync under their own label, and their
 * results are cast to the expected type. invoke returns no result: outcomes go into the shared Ref
 * holders that the caller reads afterwards, and these stay untouched when the event is new or
 * merges cleanly. When the stored row matches, its targets may be widened with the candidate's
 * targets, and an ORDER_AUDIT_REQUEST payload may gain new targetSns entries.
 */
package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.log.CoreErrorLogStore
import com.selvero.xyxpos.core.log.CoreFlowTraceLambda2
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Ref parameters are out-parameters filled only on conflict or on corrupt state; lease is
 * passed into every write this class makes.
 */
internal class SyncEventLedgerLambda11(
    private val database: CoreRoomDatabase,
    private val eventId: String,
    private val eventType: String,
    private val aggregateId: String,
    private val sourceSn: String,
    private val candidatePayloadJson: String,
    private val shopId: Long,
    private val backendRequired: Boolean,
    private val outboxRef: Ref.ObjectRef<SyncOutboxEntity?>,
    private val messageRef: Ref.ObjectRef<String?>,
    private val exceptionRef: Ref.ObjectRef<Throwable?>,
    private val lease: Long,
    private val codeRef: Ref.ObjectRef<String?>,
    private val syncTaskOutboxFlag: Boolean,
    private val candidateTargetSns: ArrayList<String>
    ) : () -> Any?
{

    /**
     * Returns Unit on every path, including the early exit after a delivery state fails
     * validation.
     */
    override fun invoke(): Any? {
        val dao = database.syncLedgerDao()
        // Only -1 starts reconciliation; any other insert result leaves every Ref untouched and
        // writes nothing more.
        val inserted = (CoreErrorLogStore.sync(
            "ledger.outbox.insert",
            "eventId=$eventId type=$eventType aggregate=$aggregateId",
            SyncEventLedgerLambda15(
                dao,
                eventId,
                shopId,
                sourceSn,
                eventType,
                aggregateId,
                candidatePayloadJson,
                candidateTargetSns,
                backendRequired,
                lease
            )
        ) as Number).toLong()
        if (inserted == -1L) {
            // If the read-back finds no row after the -1 insert result, invoke ends without
            // setting any Ref.
            val stored = CoreErrorLogStore.sync(
                "ledger.outbox.read_existing",
                "eventId=$eventId",
                CoreFlowTraceLambda2(dao, eventId, 8)
            ) as SyncOutboxEntity?
            if (stored != null) {
                val stored_status = stored.state
                // The boolean result is one of six conditions in the conflict check below.
                val compatible = CoreErrorLogStore.sync(
                    "ledger.outbox.compare_identity",
                    "eventId=$eventId",
                    CoreFlowTraceLambda2(stored, candidatePayloadJson, 9)
                ) as Boolean
                // A different source is accepted only for cross-source stable audit types describing the same fact.
                val sourceCompatible = stored.sourceSn == sourceSn || runCatching {
                    // Malformed JSON in either payload throws inside runCatching, and
                    // getOrDefault(false) turns that into a source conflict.
                    val storedPayload = JSONObject(stored.payloadJson)
                    val candidatePayload = JSONObject(candidatePayloadJson)
                    val storedType = storedPayload.optString("type")
                    val crossSourceStable =
                        storedType in SyncOutboxPayloadIdentityPolicy.CROSS_SOURCE_STABLE_AUDIT_TYPES &&
                            candidatePayload.optString("type") == storedType
                    crossSourceStable &&
                        SyncOutboxPayloadIdentityPolicy.isSameBusinessFact(stored.payloadJson, candidatePayloadJson)
                }.getOrDefault(false)
                // Any mismatch in shop, source, type, aggregate, payload identity or
                // backendRequired counts as a different fact. The stored row and a message are
                // exposed, but no code or exception is set and nothing is written.
                if (stored.shopId != shopId ||
                    !sourceCompatible ||
                    stored.eventType != eventType ||
                    stored.aggregateId != aggregateId ||
                    !compatible ||
                    stored.backendRequired != backendRequired
                ) {
                    outboxRef.element = stored
                    messageRef.element = "同步 Outbox eventId 已绑定其它业务事实 eventId=$eventId"
                } else {
                    val candidateTargets = candidateTargetSns
                    // If the delivery state fails validation, the row is quarantined, all four
                    // Refs are filled and the method returns before any merge.
                    val state = try {
                        RxJavaPlugins.validate(stored)
                    } catch (t: Throwable) {
                        outboxRef.element = stored
                        exceptionRef.element = t
                        SyncEventLedger.quarantineOutboxIntegrityFailure(dao, stored, t, lease)
                        codeRef.element = "OUTBOX_DELIVERY_STATE_CORRUPT"
                        messageRef.element = "同步 Outbox 投递状态损坏 eventId=$eventId"
                        return Unit
                    }
                    val rejectedBefore = state.terminalRejections
                    val storedTargets = state.targetSns
                    val sameAuditFact = SyncOutboxPayloadIdentityPolicy.isSameBusinessFact(
                        stored.payloadJson,
                        candidatePayloadJson
                    )
                    // For a same-fact ORDER_AUDIT_REQUEST, this builds the stored payload with its
                    // targetSns extended in first-seen order. For example, stored [A,B] with
                    // candidate [B,C] gives [A,B,C], while candidate [B] adds nothing and yields
                    // null. The value is also null for other types, for an empty stored list, and
                    // for any JSON error, such as a candidate with no targetSns.
                    val canonicalAuditPayload = if (sameAuditFact) {
                        try {
                            val storedPayload = JSONObject(stored.payloadJson)
                            val candidatePayload = JSONObject(candidatePayloadJson)
                            if (storedPayload.getString("type") != "ORDER_AUDIT_REQUEST") {
                                null
                            } else {
                                val storedTargetArray = storedPayload.getJSONArray("targetSns")
                                if (storedTargetArray.length() == 0) {
                                    null
                                } else {
                                    val candidateTargetArray = candidatePayload.getJSONArray("targetSns")
                                    val uniqueTargets = LinkedHashSet<String>()
                                    repeat(storedTargetArray.length()) { index ->
                                        uniqueTargets += storedTargetArray.getString(index)
                                    }
                                    // The count is taken after stored entries only, with stored
                                    // duplicates already collapsed, so a larger final size means
                                    // the candidate brought at least one new target.
                                    val existingTargetCount = uniqueTargets.size
                                    repeat(candidateTargetArray.length()) { index ->
                                        uniqueTargets += candidateTargetArray.getString(index)
                                    }
                                    if (uniqueTargets.size == existingTargetCount) {
                                        null
                                    } else {
                                        storedPayload.put("targetSns", JSONArray(uniqueTargets.toList()))
                                            .toString()
                                    }
                                }
                            }
                        } catch (_: Throwable) {
                            null
                        }
                    } else {
                        null
                    }
                    // The payload rewrite runs in its own transaction. Bind indexes must follow
                    // the statement's placeholders (payload, lease, eventId, shopId), and the
                    // statement is released in finally even if the update throws.
                    if (canonicalAuditPayload != null) {
                        val impl = dao as SyncLedgerDao_Impl
                        val db = impl.__db
                        db.assertNotSuspendingTransaction()
                        val shared = impl.__preparedStmtOfUpdateOutboxPayload
                        val statement = shared.acquire()
                        statement.bindString(1, canonicalAuditPayload)
                        statement.bindLong(2, lease)
                        statement.bindString(3, eventId)
                        statement.bindLong(4, shopId)
                        db.beginTransaction()
                        try {
                            statement.executeUpdateDelete()
                            db.setTransactionSuccessful()
                        } finally {
                            db.endTransaction()
                            shared.release(statement)
                        }
                    }
                    // The numeric suffix is parsed after order_audit_request_<shopId>_. For
                    // example, shopId 7 with eventId order_audit_request_7_42 gives 42, and any
                    // non-numeric remainder gives null.
                    val requestedSalesReportDate = eventId.removePrefix(
                        prefix = "order_audit_request_${shopId}_"
                    ).toLongOrNull()
                    // A repair is forced only for an ORDER_AUDIT_REQUEST whose eventId matches
                    // that pattern exactly and whose order row, looked up by that number and
                    // shopId, still has approveStatus INIT.
                    val canonicalPayloadRepair = eventType == "ORDER_AUDIT_REQUEST" &&
                        eventId == "order_audit_request_${shopId}_$requestedSalesReportDate" &&
                        requestedSalesReportDate != null &&
                        database.orderInfoDetailDao()
                            .getById(requestedSalesReportDate, shopId)?.approveStatus == "INIT"
                    // Target union applies to HANDOVER_CHANGED and TABLE_CLEAR_SETTINGS_CHANGED.
                    // It also applies to ORDER_SYNC_TASK_OUTBOX when syncTaskOutboxFlag is set and
                    // backendRequired is false. For these types, any candidate target missing from
                    // the stored targets counts as a change.
                    val requiresTargetUnion =
                        eventType in setOf("HANDOVER_CHANGED", "TABLE_CLEAR_SETTINGS_CHANGED") ||
                            syncTaskOutboxFlag && eventType == "ORDER_SYNC_TASK_OUTBOX" && !backendRequired
                    val targetSetChanged =
                        requiresTargetUnion &&
                            candidateTargets.any { candidate -> candidate !in storedTargets }
                    // Targets are merged when the row is not COMPLETED, or when a repair or target
                    // change applies. The candidate list must also be non-empty, the status must
                    // not be NEEDS_REVIEW, and there must be no earlier terminal rejections. For
                    // example, a COMPLETED HANDOVER_CHANGED row with [A] merges candidate [B] but
                    // not candidate [A].
                    if ((stored_status != "COMPLETED" ||
                            canonicalPayloadRepair ||
                            targetSetChanged
                        ) &&
                        candidateTargets.isNotEmpty() &&
                        stored_status != "NEEDS_REVIEW" &&
                        rejectedBefore.isEmpty()
                    ) {
                        val targets = storedTargets + candidateTargets
                        val mergedTargetJson = SyncEventLedger.toJsonArray(targets)
                        dao.updateOutboxTargets(shopId, lease, eventId, mergedTargetJson)
                        // The target column is written on every merge. The delivery state is
                        // rewritten only when the merged targets differ from the stored ones, and
                        // it keeps the existing acknowledged and rejected sets.
                        if (targets != storedTargets) {
                            SyncEventLedger.updateDeliveryState(
                                dao,
                                stored.copy(
                                    targetSnsJson = SyncEventLedger.toJsonArray(targets)
                                ),
                                state.acknowledgedSns,
                                rejectedBefore,
                                lease
                            )
                        }
                    }
                }
            }
        }
        return Unit
    }
}
