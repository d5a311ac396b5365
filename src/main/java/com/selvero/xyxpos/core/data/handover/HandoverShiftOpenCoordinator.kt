/*
 * Registers a shift opening with the backend and runs a retried background job per shift that
 * writes and then clears a pending key-value marker for it. Only one ShiftExecutionSession is
 * published at a time: captureSession replaces it and cancels every job scheduled for the previous
 * one, and schedule launches jobs only for the session that is currently published. openOnMaster
 * posts the open request when the shift has no handover id yet, records the receipt, then hands
 * the shift to schedule through requestConfirmedPublication. The jobs map and the published
 * session are read and changed only under the gate lock, inside ShopDataScope.withUnchanged for
 * the token.
 */
package com.selvero.xyxpos.core.data.handover

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.parse
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.PosApplicationScopeLambda
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import com.selvero.xyxpos.core.data.member.canRetryBackendProjectionFailure
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot
import com.selvero.xyxpos.core.log.CoreLogger
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object HandoverShiftOpenCoordinator {
	/**
	 * The supervisor job keeps a failed or cancelled publication job from cancelling the scope or
	 * its sibling jobs.
	 */
	private val scope = CoroutineScope(
		SupervisorJob() + Dispatchers.IO + CoroutineName("HandoverShiftOpenCoordinator"),
	)
	/**
	 * Keyed by the session object and the shift id. Entries stay after their job completes, and
	 * schedule treats a finished job as absent.
	 */
	private val jobs = linkedMapOf<Pair<ShiftExecutionSession, String>, Job>()
	private val gate = Any()
	internal val api by lazy {
		CoreNetwork.createService(HandoverApiService::class.java)
	}
	/**
	 * Read and replaced only under gate, and compared by identity.
	 */
	private var publishedSession: ShiftExecutionSession? = null

	internal fun requestConfirmedPublication(
		snapshot: PosShiftSessionSnapshot,
		session: ShiftExecutionSession,
	) {
		val token = session.token
		// Scheduling errors are logged with the token and the snapshot as JSON and are not
		// rethrown, so a caller that has already saved the receipt does not fail.
		try {
			schedule(snapshot, session)
		} catch (e: Exception) {
			CoreLogger.e(
				"HandoverShiftOpen",
				"开班回执已保存，发布调度失败 token=$token shift=${JSON.toJSONString(snapshot)}",
				e,
			)
		}
	}

	// Checks that a resumed pending registration still belongs to the active context, origin and master.
	private fun validateResumedPending(
		context: CoroutineContext,
		session: ShiftExecutionSession,
		token: ShopDataScopeToken,
	) {
		context.ensureActive()
		session.validatePublishedOrigin()
		ShiftBusinessCommands.requireMaster(token)
	}

	fun captureSession(token: ShopDataScopeToken): ShiftExecutionSession {
		val origin = ShiftBusinessCommands.captureOrigin(token)
		var jobsToCancel: List<Job> = emptyList()
		var failure: Exception? = null
		val session = ShopDataScope.withUnchanged(token) {
			synchronized(gate) {
				// Replacing the published session evicts the jobs scheduled for the previous one
				val previous = publishedSession
				if (previous != null) {
					try {
						// A failed origin check on the previous session does not block the
						// replacement. The exception is kept and attached as the cause of the
						// cancellations below.
						previous.validatePublishedOrigin()
					} catch (e: Exception) {
						failure = e
					}
					val evicted = jobs.filterKeys { it.first === previous }
					jobsToCancel = evicted.values.toList()
					jobs.keys.removeAll(evicted.keys)
				}
				ShiftExecutionSession(token, origin).also { publishedSession = it }
			}
		}
		// Jobs are cancelled after the lock is released, so gate is held only while the map and
		// the published session change.
		jobsToCancel.forEach { job ->
			job.cancel(
				CancellationException("开班原发布来源已替换 token=$token").apply {
					failure?.let(this::initCause)
				},
			)
		}
		return session
	}

	/**
	 * Opens [shift] with the backend from the master: the shift gets its open request (this bound
	 * device as the source) if it has none, the request is posted to shift/open, the receipt's
	 * handover id is recorded on the shift and its confirmed publication is scheduled. A shift that
	 * already holds a receipt is only published again.
	 */
	internal suspend fun openOnMaster(
		token: ShopDataScopeToken,
		shift: PosShiftSessionSnapshot,
		session: ShiftExecutionSession,
		guard: () -> Any?,
	): PosShiftSessionSnapshot {
		guard()
		ShiftBusinessCommands.requireMaster(token)
		val database = CoreDatabaseManager.database
		// The lambda builds the source, an id and the cached device serial, that is used when an
		// open request has to be created.
		val prepared = PosShiftSession.ensureBackendOpenIdentityBlocking(database, shift, token, { guard() }) {
			val deviceSn = DeviceIdentifierUtils.cachedDeviceSn()
			HandoverShiftOpenSource(PosApplicationScopeLambda(token, deviceSn, 1).invoke() as Long, deviceSn)
		}
		check(!prepared.handedOver) { "SHIFT_ALREADY_CLOSED" }
		// A shift that already has a handover id skips the network call, so calling openOnMaster
		// again does not post the open twice.
		val opened = if (prepared.backendOpenHandoverId != null) {
			prepared
		} else {
			val request = requireNotNull(prepared.backendOpenRequest)
			// fastjson's JSONObject(true) keeps insertion order, so the fields are sent in the
			// order they are put.
			val body = com.alibaba.fastjson.JSONObject(true).apply {
				put("sourceShiftId", request.sourceShiftId)
				put("deviceId", request.deviceId)
				put("deviceSn", request.deviceSn)
				put("empId", request.empId)
				put("beginTime", request.beginTime)
			}.toJSONString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
			// guard runs between the blocking steps, so a lost master role or a cancellation stops
			// the flow before the next side effect.
			guard()
			// This is a blocking execute. A non-2xx status fails with the code in the message, and
			// the body is read once and closed.
			val raw = api.openShift(body).execute().let { response ->
				check(response.isSuccessful) { "开班上报 HTTP ${response.code()}" }
				requireNotNull(response.body()).use { it.string() }
			}
			guard()
			val reply = parse(raw)
			check(reply.success) { reply.msg.ifBlank { "开班上报被拒绝" } }
			// A missing data field, zero or a negative id all fail here. For example, data = 0 is
			// rejected before anything is recorded.
			val remoteId = requireNotNull(reply.body.getLong("data")?.takeIf { it > 0L }) { "开班回执缺少服务器主键" }
			// A null result from recording the receipt means the shift row is gone.
			requireNotNull(PosShiftSession.recordBackendOpenReceipt(database, token, prepared, remoteId)) { "SHIFT_MISSING" }
		}
		guard()
		requestConfirmedPublication(opened, session)
		return opened
	}

	fun schedule(
		snapshot: PosShiftSessionSnapshot,
		session: ShiftExecutionSession,
	) {
		val token = session.token
		require(snapshot.shopId == token.shopId)
		val executionKey = session to snapshot.shiftId
		ShopDataScope.withUnchanged(token) {
			synchronized(gate) {
				// Launches only for the published session and only when no job for this shift is
				// active. A second call while a job runs does nothing.
				if (publishedSession === session && jobs[executionKey]?.isActive != true) {
					val job = scope.launch {
						var delayMs = 1_000L
						// With three attempts, a retryable failure on attempt 0 waits 1 s and one
						// on attempt 1 waits 2 s. A failure on attempt 2 ends the job, so the
						// one-minute cap is never reached.
						repeat(3) { attempt ->
							ensureActive()
							try {
								CorePageTransitionGate.awaitTransitionIdle()
								ensureActive()
								// The origin is re-checked after each suspension because
								// captureSession may have replaced the session in the meantime.
								session.validatePublishedOrigin()
								val current = PosShiftSession.loadShiftById(snapshot.shiftId)
								ensureActive()
								session.validatePublishedOrigin()
								// A shift that is already handed over or holds a handover id skips
								// writing the marker, but the marker is still cleared below.
								val alreadySettled = current?.handedOver == true ||
									current?.backendOpenHandoverId != null
								if (!alreadySettled) {
									recordConfirmedReceipt(snapshot, session, session.validatePublishedOrigin)
								}
								publishConfirmedPending(snapshot, token, session.validatePublishedOrigin)
								return@launch
							} catch (error: CancellationException) {
								throw error
							} catch (error: Exception) {
								CoreLogger.e(
									"HandoverShiftOpen",
									"开班登记失败 shopId=${snapshot.shopId} shiftId=${snapshot.shiftId} staffId=${snapshot.staffId}",
									error,
								)
								if (!canRetryBackendProjectionFailure(error) || attempt == 2) {
									return@launch
								}
								// Exponential backoff, capped at one minute
								delay(delayMs)
								delayMs = minOf(delayMs * 2, 60_000L)
							}
						}
					}
					jobs[executionKey] = job
				}
			}
		}
	}

	private suspend fun recordConfirmedReceipt(
		snapshot: PosShiftSessionSnapshot,
		session: ShiftExecutionSession,
		validate: () -> Unit,
	) {
		val token = session.token
		// The caller's context is captured before withContext, so the guard checks the publication
		// job's own cancellation.
		val context = coroutineContext
		val check: () -> Unit = {
			context.ensureActive()
			validate()
		}
		val guard: () -> Unit = {
			check()
			ShiftBusinessCommands.requireMaster(token)
		}
		withContext(Dispatchers.IO) {
			guard()
			val database = CoreDatabaseManager.database
			ShopDataScope.withUnchanged(token) {
				// The key combines the shop and shift ids, so insertOrReplace overwrites any
				// earlier marker for the same shift.
				database.coreKeyValueDao().insertOrReplace(
					CoreKeyValueEntity(
						"shift_open_pending:v1:${token.shopId}:${snapshot.shiftId}",
						snapshot.shiftId,
					),
				)
			}
		}
	}

	internal suspend fun publishConfirmedPending(
		snapshot: PosShiftSessionSnapshot,
		token: ShopDataScopeToken,
		validate: () -> Unit,
	) {
		val context = coroutineContext
		val guard: () -> Unit = {
			context.ensureActive()
			validate()
			ShiftBusinessCommands.requireMaster(token)
		}
		withContext(Dispatchers.IO) {
			guard()
			val database = CoreDatabaseManager.database
			ShopDataScope.withUnchanged(token) {
				// Deletes only when both the key and the stored shift id match.
				database.coreKeyValueDao().deleteByKeyAndValue(
					"shift_open_pending:v1:${token.shopId}:${snapshot.shiftId}",
					snapshot.shiftId,
				)
			}
		}
	}
}
