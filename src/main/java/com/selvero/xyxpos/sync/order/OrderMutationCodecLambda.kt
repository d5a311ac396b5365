/*
 * Bundles several unrelated deferred actions into one no-argument callable: invoke() picks a
 * branch by classId and reads four untyped slots plus a Boolean in that branch's own way. The
 * branches log an order-command fingerprint mismatch, resume and commit a confirmed local mutation
 * journal against the backend, or gate a printer-settings change behind authorization. Others
 * apply a device-purpose choice from a dialog, run an app-update host recovery check, or save a
 * device binding. The secondary constructors fill the slots in the order their branch reads them
 * and fix classId to 1, 2 or 3; the other branches are reached only through the primary
 * constructor. Construction only stores references, and nothing runs until invoke().
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.order.hasConfirmedDeskRemainder
import android.content.Context
import androidx.compose.runtime.MutableState
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.OfflineMutationRequestQueue
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreErrorLogStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.log.CoreRecoveryTrace
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedActionDispatcher
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperation
import com.selvero.xyxpos.core.ui.device.CoreDevicePurposeOption
import com.selvero.xyxpos.core.ui.device.CoreDeviceTypeSwitchDialogUiState
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.update.CoreAppUpdateHostRecovery
import com.selvero.xyxpos.core.update.CoreAppUpdateSource
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.ordersystem.device.DeviceDeactivationScope
import com.selvero.xyxpos.ordersystem.device.DeviceRemoteInfo
import kotlin.jvm.internal.Ref
import com.selvero.xyxpos.core.data.order.ConnectionPool

class OrderMutationCodecLambda(
    private val first: Any?,

    private val second: Any?,

    private val flag: Boolean,

    private val third: Any?,

    private val fourth: Any?,

    private val classId: Int
) : () -> Any? {

    /**
     * Set only by the dialog constructor, so it stays null for every branch except the one built
     * that way.
     */
    private var apply: ((String) -> Unit)? = null

    /**
     * Journal form for classId 1: the slots hold the database, journal, token and completion
     * reporter, and z becomes the flag later passed to commitConfirmedOnly.
     */
    constructor(
        database: CoreRoomDatabase,

        json: JSONObject,

        token: ShopDataScopeToken,

        z: Boolean,

        function: () -> Any
    ) : this(database, json, z, token, function, 1)

    /**
     * Dialog form for classId 3: the slots hold the dismiss callback, the current backend code,
     * the dialog state and the pending purpose, while function1 is kept in apply.
     */
    constructor(
        s: String,

        z: Boolean,

        function: () -> Any,

        function1: (String) -> Unit,

        state: MutableState<CoreDeviceTypeSwitchDialogUiState>,

        state1: MutableState<CoreDevicePurposeOption?>
    ) : this(function, s, z, state, state1, 3) {
        apply = function1
    }

    /**
     * Authorization form for classId 2: z decides whether a direct commit also needs operation to
     * validate the printer permission.
     */
    internal constructor(
        function: () -> Boolean,

        z: Boolean,

        operation: CoreAuthorizedOperation?,

        function1: () -> Unit,

        dispatcher: CoreAuthorizedActionDispatcher?
    ) : this(function, operation, z, function1, dispatcher, 2)

    /**
     * The casts happen here, so a slot of the wrong type is only noticed when invoke runs, not at
     * construction.
     */
    override fun invoke(): Any {
        return when (classId) {
            0 -> {
                val result = first as OrderMutationEnvelope
                val expected = second as String
                val actual = third as String
                val transport = fourth as String
                val provided = result.requestFingerprint
                // flag tells whether the provided fingerprint had a valid format; when it is false
                // the warning prints provided=null instead of the raw value.
                CoreLogger.w(
                    "OrderMutationCodec",
                    "订单命令业务摘要不一致，继续处理 " +
                        "$expected formatValid=$flag provided=${if (flag) provided else null} computed=$actual"
                )
                // The raw transport text goes to a recovery trace keyed by the expected
                // fingerprint rather than into the warning line.
                CoreRecoveryTrace("order_mutation_fingerprint", expected)
                    .body("received", transport)
                Unit
            }
            1 -> {
                val db = first as CoreRoomDatabase
                val journal = second as JSONObject
                val token = third as ShopDataScopeToken
                val reportIfCompleted = fourth as () -> Unit
                // reportIfCompleted runs before any work, again before every request and inside
                // runShopTransaction, so it is polled at each stage.
                reportIfCompleted()
                CoreErrorLogStore.current()?.event(
                    "mutation.finish.begin",
                    "completionId=${journal.getString("completionId")} " +
                        "completed=${journal.getIntValue("completed")} " +
                        "requests=${journal.getJSONArray("requests").size}"
                )
                val requests = journal.getJSONArray("requests")
                val shopId = journal.getLongValue("shopId")
                // A journal saved for another shop aborts with IllegalArgumentException before
                // anything is flushed or sent.
                require(shopId == token.shopId) { "待确认业务店铺不匹配" }
                ShopDataScope.requireUnchanged(token)
                // A mutable box, so finishTransportFailure and commitConfirmedOnly see the same
                // flag the loop reads; it starts from the journal's localFirst.
                val blockingFailure = Ref.BooleanRef()
                blockingFailure.element = journal.getBooleanValue("localFirst")
                fun finishTransportFailure(error: Exception) =
                    ConfirmedLocalMutation.finishTracedDeferTransportFailure(
                        journal,
                        db,
                        token,
                        blockingFailure,
                        error
                    )
                // A payment reversal remainder makes the journal local-first before any network
                // step, and writing localFirst keeps that choice for a later resume.
                if (!blockingFailure.element &&
                    Toaster.hasConfirmedPaymentReversalRemainder(journal)
                ) {
                    blockingFailure.element = true
                    journal.put("localFirst", true)
                }
                // The dependency flush runs only when there are requests to send, nothing is
                // blocking and dependenciesConfirmed is still false.
                if (requests.isNotEmpty() && !blockingFailure.element &&
                    !journal.getBooleanValue("dependenciesConfirmed")
                ) {
                    CoreErrorLogStore.current()?.event(
                        "mutation.flush_dependencies.begin",
                        ""
                    )
                    try {
                        OfflineMutationRequestQueue.flushBefore(
                            db,
                            token,
                            ConfirmedLocalMutation.decodeJournal(journal)
                        )
                    } catch (error: Exception) {
                        // A failed flush goes to finishTransportFailure instead of propagating
                        // straight out, so if that returns, the flag write and save below still
                        // run.
                        finishTransportFailure(error)
                    }
                    // Recorded as confirmed only if blockingFailure is still false after the
                    // flush, and then saved, so a resumed journal with this set skips the step.
                    journal.put("dependenciesConfirmed", !blockingFailure.element)
                    CoreErrorLogStore.current()?.event(
                        "mutation.flush_dependencies.end",
                        ""
                    )
                    ConfirmedLocalMutation.save(journal, db, token)
                }
                ConfirmedLocalMutation.requireAuthority(journal, db, token)
                // A blocking failure sets the count to 0, so the loop sends no request, but the
                // commit below still runs.
                val effectiveRequestCount = if (blockingFailure.element) {
                    0
                } else {
                    requests.size
                }
                // The original baseline is checked only on a fresh start: nothing completed yet
                // and remoteAcceptedLocalPending not set.
                if (effectiveRequestCount > 0 &&
                    journal.getIntValue("completed") == 0 &&
                    !journal.getBooleanValue("remoteAcceptedLocalPending")
                ) {
                    ConnectionPool(ConfirmedLocalMutation.sqlPort(db), 2)
                        .requireOriginalBaseline(ConfirmedLocalMutation.decodeJournal(journal))
                }
                // 从上次已确认的位置继续逐条向后台确认
                for (index in journal.getIntValue("completed") until effectiveRequestCount) {
                    reportIfCompleted()
                    // Example: completed 2 with 5 requests visits indexes 2, 3 and 4, while
                    // completed 5 visits none.
                    val request = requests.getJSONObject(index)
                    // When this holds, the request is marked done and saved without any backend
                    // call, and the loop moves to the next index.
                    val completedDeskMayBeLateRemote =
                        hasConfirmedDeskRemainder(
                            requests
                                .mapNotNullTo(ArrayList()) { item ->
                                    item as? JSONObject
                                },
                            index,
                            shopId
                        )
                    if (completedDeskMayBeLateRemote) {
                        journal.put("completed", index + 1)
                        ConfirmedLocalMutation.save(journal, db, token)
                        CoreLogger.i(
                            "ConfirmedMutation",
                            "结算桌态改由本地提交后上报 shopId=$shopId request=$request"
                        )
                        continue
                    }
                    val requestStartedAtNanos = System.nanoTime()
                    CoreErrorLogStore.current()?.event(
                        "mutation.request.begin",
                        "completionId=${journal.getString("completionId")} " +
                            "index=$index total=${requests.size} " +
                            "kind=${request.getString("kind")} " +
                            "targetId=${(request.get("body") as? JSONObject)?.get("id")} " +
                            "orderId=${request.get("orderId")}"
                    )
                    // Authority is checked again before each send, not only once before the loop.
                    ConfirmedLocalMutation.requireAuthority(journal, db, token)
                    try {
                        // The backend call runs inside executionGate.network; a failure goes to
                        // finishTransportFailure and ends the loop with completed still at this
                        // index.
                        ConfirmedLocalMutation.executionGate.network {
                            ConfirmedLocalMutation.confirmOnBackend(db, request, token)
                        }
                    } catch (error: Exception) {
                        finishTransportFailure(error)
                        break
                    }
                    // completed is advanced and saved after each confirmed request, before the
                    // next one; confirming index 3 stores 4.
                    journal.put("completed", index + 1)
                    CoreErrorLogStore.current()?.event(
                        "mutation.request.confirmed",
                        "index=$index costMs=" +
                            (System.nanoTime() - requestStartedAtNanos) /
                            1_000_000
                    )
                    ConfirmedLocalMutation.save(journal, db, token)
                    // A reversal remainder that appears after a confirmation makes the rest
                    // local-first and stops sending, and the journal is saved again with
                    // localFirst set.
                    if (Toaster.hasConfirmedPaymentReversalRemainder(journal)) {
                        blockingFailure.element = true
                        journal.put("localFirst", true)
                        ConfirmedLocalMutation.save(journal, db, token)
                        CoreErrorLogStore.current()?.event(
                            "mutation.payment_confirmed_report_deferred",
                            "completionId=${journal.getString("completionId")} " +
                                "shopId=$shopId completed=${index + 1} " +
                                "requests=${requests.size}"
                        )
                        break
                    }
                }
                val commitStartedAtNanos = System.nanoTime()
                CoreErrorLogStore.current()?.event("mutation.formal_commit.begin", "")
                // Wrapped in a lambda so commitConfirmedOnly runs inside runShopTransaction with
                // the same blockingFailure box and flag.
                val commitConfirmed = {
                    ConfirmedLocalMutation.commitConfirmedOnly(
                        db,
                        journal,
                        token,
                        requests,
                        blockingFailure,
                        flag
                    )
                }
                /* 本地正式提交在店铺事务中执行。 */
                CoreAppUpdateBusinessWork.track(
                    "shop-transaction token=$token database=${System.identityHashCode(db)}"
                ) {
                    ConfirmedLocalMutation.runShopTransaction(
                        db,
                        token,
                        reportIfCompleted,
                        commitConfirmed
                    )
                }
                // Returns only the commit phase duration in whole milliseconds, boxed as Long;
                // 2,750,000 ns gives 2 because the division truncates.
                return (System.nanoTime() - commitStartedAtNanos) / 1_000_000
            }
            2 -> {
                val canDirectReconfigure = first as () -> Boolean
                val operation = second as CoreAuthorizedOperation?
                val commit = third as () -> Unit
                val fallback = fourth as CoreAuthorizedActionDispatcher?
                if (canDirectReconfigure() &&
                    (
                        !flag ||
                            (operation?.validate("pos_settings_printer", false) == true)
                    )
                ) {
                    commit()
                } else {
                    // The fallback receives the same permission key and predicate; when fallback
                    // is null, commit is never called.
                    fallback?.run(
                        "pos_settings_printer",
                        canDirectReconfigure
                    ) {
                        commit()
                    }
                }
                Unit
            }
            3 -> {
                val selectedCode = second as String
                val dismiss = first as () -> Unit
                val uiState = third as MutableState<CoreDeviceTypeSwitchDialogUiState>
                val pendingPurpose = fourth as MutableState<CoreDevicePurposeOption?>
                val selectedPurpose =
                    uiState.value.selectedOption
                // Example: current code A with a selection whose backendCode is A gives false, as
                // do no selection and a submission in progress.
                val canApply =
                    selectedPurpose != null &&
                        selectedPurpose.backendCode != selectedCode &&
                        !uiState.value.submitting
                if (canApply) {
                    // With flag the dialog closes before apply receives the code; otherwise the
                    // choice is only parked in pendingPurpose and apply is not called.
                    if (flag) {
                        dismiss()
                        apply?.invoke(selectedPurpose!!.backendCode)
                    } else {
                        pendingPurpose.value = selectedPurpose
                    }
                }
                Unit
            }
            4 -> {
                val context = first as Context
                val source = second as CoreAppUpdateSource
                val release = third as (Throwable) -> Unit
                val freeze = fourth as () -> Unit
                // Only forwards to the recovery check, passing flag through unchanged.
                CoreAppUpdateHostRecovery.check(
                    context,
                    source,
                    flag,
                    release,
                    freeze
                )
                Unit
            }
            else -> {
                // Any classId other than 0 to 4 lands here; flag drives both forceWrite and
                // rebindAllowed, and the result of save is what invoke returns.
                val context = first as Context
                val remoteInfo = second as DeviceRemoteInfo
                val authority = third as DeviceDeactivationScope
                val blockedRevision = fourth as Long?
                // The binding is written as this device's own, bound, under the deactivation
                // scope's generation (the store's authority fence). blockedRevision has no
                // counterpart in the store.
                DeviceBindingStore.save(
                    context = context,
                    info = remoteInfo.copy(
                        bind = true,
                        isLocal = true
                    ),
                    isLocal = true,
                    forceWrite = flag,
                    rebindAllowed = flag,
                    expectedGeneration = authority.generation,
                )
            }
        }
    }
}
