/*
 * Routes shift commands (list, handover, ensure, read, open and cash writes) either to local
 * execution when this device holds order-mutation authority or to the submit relay, then wraps the
 * JSON body in a ShiftBusinessReply. send adds tracking, and sendWithOriginalSource chooses the
 * path. execute captures a staff session for session-bound operations before moving to
 * Dispatchers.IO, and executeCaptured dispatches on the "operation" field. Cancellation checks,
 * validateOrigin and requireMaster are repeated around storage work, so a scope change, lost
 * authority or cancellation ends the call with an exception. applyConfirmedReply decodes a reply's
 * shift, writes it locally only for relayed replies, then reloads it.
 */
package com.selvero.xyxpos.core.data.handover

import androidx.lifecycle.AppViewModelStore
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.PosApplicationScopeLambda
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ShiftBusinessCommands {

    /**
     * Relay used for mode ordinal 1; while it is null, relayed commands fail with
     * MASTER_UNAVAILABLE.
     */
    internal var submit: (suspend (JSONObject, ShopDataScopeToken) -> JSONObject)? = null
    /**
     * Builds the origin check for a token; captureOrigin throws while it is unset. It is marked
     * volatile so an assignment made on one thread is visible to the others.
     */
    @Volatile internal var captureExecutionOrigin: ((ShopDataScopeToken) -> () -> Unit)? = null
    /**
     * Cash operations pass their write block to runExclusive on this store, keyed by the (session,
     * staffId) pair.
     */
    internal val staffGate = AppViewModelStore(9)
    internal var staffSession: ShiftExecutionSession? = null

    suspend fun send(
        request: JSONObject,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
    ): ShiftBusinessReply {
        // The label carries the shop id and the full request text, so each tracked entry describes
        // one call.
        return CoreAppUpdateBusinessWork.trackSuspending(
            "shift-command shop=${token.shopId} request=$request",
        ) { sendWithOriginalSource(request, token, validateOrigin) }
    }

    private suspend fun sendWithOriginalSource(
        request: JSONObject,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
    ): ShiftBusinessReply {
        // The caller's context is kept so that lambdas run later on Dispatchers.IO, or from the
        // reply, still observe the caller's cancellation.
        val context = coroutineContext
        context.ensureActive()
        validateOrigin()
        // Authority is resolved once; the same mode selects the path and sets the reply's
        // executedLocally flag.
        val mode = OrderSyncBridge.resolveOrderMutationAuthority(token)
        // Ordinal 0 executes here, ordinal 1 is relayed through submit.
        val body = when (mode.ordinal) {
            0 -> {
                // The current local sn is passed as localActorType, the actor for local writes. It
                // is also kept so that beforeCashWrite can detect a change made since the command
                // started.
                val localSn = OrderSyncBridge.currentLocalSn()
                execute(
                    request,
                    token,
                    localSn,
                    {
                        context.ensureActive()
                        validateOrigin()
                    },
                    {
                        requireMaster(token)
                        // If the sn differs before a write, for example when it changes from A to
                        // B mid-handover, the write aborts with MASTER_CHANGED.
                        check(OrderSyncBridge.currentLocalSn() == localSn) { "MASTER_CHANGED" }
                    },
                )
            }
            1 -> {
                val relay = requireNotNull(submit) { "MASTER_UNAVAILABLE" }
                relay(request, token)
            }
            else -> throw IllegalStateException("MASTER_UNAVAILABLE")
        }
        // Both paths must still see the same scope, and the body must name the token's shop. A
        // relayed body for another shop fails the require.
        ShopDataScope.requireUnchanged(token)
        require(body.getLong("shopId") == token.shopId)
        context.ensureActive()
        validateOrigin()
        // The reply keeps a re-check of caller cancellation and origin, which applyConfirmedReply
        // runs at its start and end.
        return ShiftBusinessReply(
            body,
            mode == OrderMutationAuthorityMode.LOCAL_AUTHORITY,
        ) {
            context.ensureActive()
            validateOrigin()
        }
    }

    /**
     * Requires the token's binding to be published and builds the origin check from the hook. It
     * runs the check once now, so a stale origin fails immediately, and returns it for later
     * checks.
     */
    fun captureOrigin(token: ShopDataScopeToken): () -> Unit {
        ShopDataScope.requirePublishedBinding(token)
        val capture = checkNotNull(captureExecutionOrigin) { "班次执行来源尚未装配 token=$token" }
        val origin = capture(token)
        origin()
        return origin
    }

    internal fun captureStaffSession(
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
    ): ShiftExecutionSession {
        validateOrigin()
        val staff = captureOrigin(token)
        // Origin is checked again inside withUnchanged, so the session is only built while the
        // token's scope still holds.
        return ShopDataScope.withUnchanged(token) {
            validateOrigin()
            ShiftExecutionSession(token, staff)
        }
    }

    /**
     * HANDOVER, ENSURE and the three cash operations capture a staff session on the calling thread
     * before the IO switch; LIST, READ and OPEN pass null.
     */
    suspend fun execute(
        request: JSONObject,
        token: ShopDataScopeToken,
        localActorType: String,
        validateOrigin: () -> Unit,
        beforeCashWrite: () -> Unit,
    ): JSONObject {
        val context = coroutineContext
        context.ensureActive()
        validateOrigin()
        val operation = request.getString("operation")
        val session = if (
            setOf("HANDOVER", "ENSURE", "CASH_INITIALIZE", "CASH_RESERVE", "CASH_MODIFIED").contains(operation)
        ) {
            captureStaffSession(token, validateOrigin)
        } else {
            null
        }
        return withContext(Dispatchers.IO) {
            // The arguments are positional: beforeCashWrite comes before the
            // cancellation-and-origin lambda.
            executeCaptured(
                request,
                token,
                localActorType,
                beforeCashWrite,
                {
                    context.ensureActive()
                    validateOrigin()
                },
                session,
            )
        }
    }

    internal suspend fun executeCaptured(
        request: JSONObject,
        token: ShopDataScopeToken,
        localActorType: String,
        beforeCashWrite: () -> Unit,
        validateOrigin: () -> Unit,
        session: ShiftExecutionSession?,
    ): JSONObject {
        validateOrigin()
        // Authority is checked before any work. An empty localActorType fails the following
        // require.
        requireMaster(token)
        require(localActorType.isNotBlank())
        if (request.getString("operation") == "LIST") {
            val begin = request.getLong("begin")
            val end = request.getLong("end")
            // The range must be non-negative and ordered: begin=100 with end=50 fails, while
            // begin=end=100 is allowed.
            require(begin >= 0L && end >= begin)
            val shifts = PosShiftSession.loadIntersectingShifts(begin, end)
            // Authority is checked after loading and again after encoding, so a change during
            // either step discards the result.
            requireMaster(token)
            val reply = JSONObject().put("shopId", token.shopId)
                .put("shifts", JSONArray(shifts.map { PosShiftSession.encodeConfirmedShift(it, token, validateOrigin) }))
            requireMaster(token)
            return reply
        }
        if (request.getString("operation") == "HANDOVER") {
            // Fails early when the session id is missing.
            val sessionId = request.getString("sessionId")
            // The source lambda runs beforeCashWrite first, so the authority and sn checks happen
            // right before the device id is resolved. A non-snapshot result fails the cast.
            val handedOver = HandoverBusinessCommands.execute(request, token, validateOrigin, requireNotNull(session)) {
                beforeCashWrite()
                // The backend identity is this bound device; the requesting node is the actor.
                val deviceSn = DeviceIdentifierUtils.cachedDeviceSn()
                HandoverCommandSource(localDeviceId(token, deviceSn), localActorType, deviceSn, sessionId)
            } as PosShiftSessionSnapshot
            // As after a recovered handover: the ledger advances, then publication and report run.
            HandoverDataChangeStore.ledger.advanceCommittedChange(token.shopId, HandoverDataChangeSource.SHIFT_SNAPSHOT)
            // Publication recovery and the report are both requested against the core database
            // once the ledger has advanced.
            HandoverBusinessCommands.requestPublicationRecovery(CoreDatabaseManager.database, token)
            HandoverReportQueue.request(CoreDatabaseManager.database, token)
            requireMaster(token)
            val reply = JSONObject().put("shopId", token.shopId)
                .put("shift", PosShiftSession.encodeConfirmedShift(handedOver, token, validateOrigin))
            requireMaster(token)
            return reply
        }
        if (setOf("CASH_INITIALIZE", "CASH_RESERVE", "CASH_MODIFIED").contains(request.getString("operation"))) {
            // Cash operations cannot run without a captured session; staffId is read before the
            // gate is entered.
            requireNotNull(session)
            val staffId = request.getLong("staffId")
            return staffGate.runExclusive(Pair(session, staffId)) {
                beforeCashWrite()
                ShiftCashStore.execute(request, token, localActorType, validateOrigin)
            }
        }
        val shift = when (request.getString("operation")) {
            "ENSURE" -> PosShiftSession.ensureOnMaster(
                request.getLong("staffId"),
                localActorType,
                {
                    // beforeCashWrite runs before the device id lookup, so ENSURE aborts before
                    // binding when authority or the sn has changed.
                    beforeCashWrite()
                    localDeviceId(token, DeviceIdentifierUtils.cachedDeviceSn())
                },
                token,
                requireNotNull(session),
                validateOrigin,
            )
            "READ" -> requireNotNull(PosShiftSession.loadShiftById(request.getString("shiftId")))
            "OPEN" -> {
                // OPEN requires that the shift exists, belongs to the requested staff member and
                // belongs to the token's shop.
                val opened = requireNotNull(PosShiftSession.loadShiftById(request.getString("shiftId")))
                require(opened.staffId == request.getLong("staffId"))
                require(opened.shopId == token.shopId)
                coroutineContext.ensureActive()
                validateOrigin()
                // The coordinator's session supplies the token used for opening. scopedGuard wraps
                // guard and adds a check on that token.
                val openSession = HandoverShiftOpenCoordinator.captureSession(token)
                val scopedToken = openSession.token
                val context = coroutineContext
                val guard = {
                    context.ensureActive()
                    validateOrigin()
                    ShopDataScope.requireUnchanged(openSession.token)
                }
                val scopedGuard = {
                    guard()
                    ShopDataScope.requireUnchanged(scopedToken)
                }
                withContext(Dispatchers.IO) {
                    HandoverShiftOpenCoordinator.openOnMaster(scopedToken, opened, openSession, scopedGuard)
                }
                // The shift is reloaded after opening, so the reply encodes the stored state
                // rather than the pre-open snapshot.
                requireNotNull(PosShiftSession.loadShiftById(opened.shiftId))
            }
            else -> throw IllegalStateException("SHIFT_OPERATION_INVALID")
        }
        requireMaster(token)
        val reply = JSONObject().put("shopId", token.shopId)
            .put("shift", PosShiftSession.encodeConfirmedShift(shift, token, validateOrigin))
        requireMaster(token)
        return reply
    }

    /** The backend id of this device, bound to the token's shop under [deviceSn]. */
    private fun localDeviceId(token: ShopDataScopeToken, deviceSn: String): Long =
        PosApplicationScopeLambda(token, deviceSn, 1).invoke() as Long

    /**
     * Both conditions must hold: the scope is unchanged and this device still has LOCAL_AUTHORITY.
     * Otherwise it throws.
     */
    internal fun requireMaster(token: ShopDataScopeToken) {
        ShopDataScope.requireUnchanged(token)
        if (OrderSyncBridge.resolveOrderMutationAuthority(token) != OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
            throw IllegalStateException("MASTER_CHANGED")
        }
    }

    /** Action: apply the confirmed cloud shift under one current shop scope. */
    internal suspend fun applyConfirmedReply(
        reply: ShiftBusinessReply,
        token: ShopDataScopeToken,
        expectedShiftId: String?,
        expectedStaffId: Long?,
    ): PosShiftSessionSnapshot {
        // A null expected id skips that check. Locally executed replies are only reloaded, because
        // the store already holds the shift.
        reply.validateOrigin()
        val body = reply.body
        require(body.getLong("shopId") == token.shopId)
        val json = body.getString("shift")
        val confirmedShift = PosShiftSession.decodeConfirmedShift(token, json)
        expectedShiftId?.let { require(confirmedShift.shiftId == it) }
        expectedStaffId?.let { require(confirmedShift.staffId == it) }
        if (!reply.executedLocally) {
            val validateOrigin = reply.validateOrigin
            val context = coroutineContext
            validateOrigin()
            val confirmedShift = PosShiftSession.decodeConfirmedShift(token, json)
            val fields = JSON.parseObject(json)
            val cash = fields.getJSONObject("cash")
            // Relayed replies must carry snapshotVersion; a missing version throws
            // SHIFT_SNAPSHOT_VERSION_MISSING.
            val signedVersion = fields.getJSONObject("snapshotVersion")
                ?: throw IllegalArgumentException("SHIFT_SNAPSHOT_VERSION_MISSING")
            require(confirmedShift.shopId == token.shopId) { "班次同步门店不匹配" }
            // Payment ids are read only for handed-over shifts that have a handoverId. Each id
            // must parse and be positive, and duplicates are dropped, so [5,"5",7] becomes [5,7].
            // A missing array yields an empty list.
            val claimedPaymentIds = if (confirmedShift.handedOver && confirmedShift.handoverId != null) {
                fields.getJSONArray("claimedPaymentIds").orEmpty().map { value ->
                    value.toString().toLong()
                        .also { id -> require(id > 0L) { "交班支付编号无效" } }
                }.distinct()
            } else emptyList()
            // The guard passed to applyCloudShift re-checks caller cancellation, origin and scope
            // while the write runs on IO.
            val guard = {
                context.ensureActive()
                validateOrigin()
                ShopDataScope.requireUnchanged(token)
            }
            withContext(Dispatchers.IO) {
                PosShiftSession.applyCloudShift(token, guard, confirmedShift, signedVersion, claimedPaymentIds, cash)
            }
        }
        // The shift is reloaded by its confirmed id, and a missing row throws. Origin is validated
        // once more before it is returned.
        val refreshed = requireNotNull(PosShiftSession.loadShiftById(confirmedShift.shiftId))
        reply.validateOrigin()
        return refreshed
    }

}
