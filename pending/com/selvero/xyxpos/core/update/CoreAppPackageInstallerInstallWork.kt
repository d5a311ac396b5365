/*
 * One suspend-lambda class holds six unrelated coroutine bodies, chosen by classId, and its Any?
 * fields mean different things in each body. Body 0 reuses or creates a PackageInstaller session
 * for an install record and streams the APK into it. Body 2 abandons that session when nothing was
 * committed and passes the error to updateSession. Bodies 1, 3, 4 and the default run a shift-cash
 * transaction, a desk-cleaning snapshot, a credential resend and a fan-out of real-data tasks.
 * invoke goes through create, which copies the fields into a new instance with the same classId,
 * and then runs invokeSuspend once with a success Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.selvero.xyxpos.core.update

import android.content.Context
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.compose.animation.core.`MutatorMutex$mutate$2`
import androidx.core.view.WindowInsetsControllerCompat
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.base.BaseActivityExternalSyntheticLambda5
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.handover.HandoverDataChangeSource
import com.selvero.xyxpos.core.data.handover.HandoverDataChangeStore
import com.selvero.xyxpos.core.data.handover.ShiftCashStore
import com.selvero.xyxpos.core.data.order.DeskCleaningCommand
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.ADManagerUtilLambda10
import com.selvero.xyxpos.core.util.`DeskInfoUtil$$ExternalSyntheticLambda1`
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.`MasterSlaveSyncManager$$ExternalSyntheticLambda5`
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.core.`LanDeviceMembership$send$3`
import com.selvero.xyxpos.sync.message.BusinessMessageDispatchResult
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.`OrderSyncTaskService$$ExternalSyntheticLambda13`
import com.selvero.xyxpos.sync.order.`OrderSyncTaskService$initialize$30$1`
import java.io.File
import java.io.Serializable
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.Pair
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.`FlowKt__MergeKt$mapLatest$1`
import kotlinx.coroutines.launch

/**
 * 多个挂起块共用的协程体，按 classId 分派：
 * 0 写入安装会话，1 班次现金事务，2 释放未提交的安装会话，3 清台快照，4 补发通信凭据，其余为并发转发实时数据。
 */
class CoreAppPackageInstallerInstallWork : SuspendLambda, Function2<Any?, Any?, Any?> {
    /**
     * Fixed at construction; invokeSuspend, create and invoke all branch on it, so a new body
     * needs a case in all three.
     */
    val classId: Int
    /**
     * The only mutable field: for classId 4 and the default, create assigns it after construction
     * with the value invoke passed in.
     */
    var source: Any? = null
    /**
     * Each body casts these fields to its own types; capturedContext, for example, is a Context in
     * bodies 0 and 2, a List in 1, a fence token in 3 and a String in 4.
     */
    val capturedContext: Any?
    val execution: Any?
    val record: Any?
    val installer: Any?
    val ownedSession: Any?

    constructor(
        database: CoreRoomDatabase,
        command: DeskCleaningCommand,
        token: ShopDataScopeToken,
        context: CoroutineContext,
        manager: MasterSlaveSyncManager,
        fenceToken: SyncLeaderFenceToken,
        continuation: Continuation<Any?>?,
    ) : super(2, continuation) {
        // Fields are assigned out of parameter order: context goes into execution and fenceToken
        // into capturedContext, and create for 3 passes them back in the same crossed order.
        classId = 3
        source = database
        record = command
        installer = token
        execution = context
        ownedSession = manager
        capturedContext = fenceToken
    }

    /**
     * Used by create for bodies 0 and 1; the values arrive already typed and are cast back in
     * invokeSuspend.
     */
    constructor(
        source: Any?,
        record: Any?,
        installer: Any?,
        ownedSession: Serializable?,
        capturedContext: Any?,
        execution: Any?,
        continuation: Continuation<Any?>?,
        classId: Int,
    ) : super(2, continuation) {
        this.classId = classId
        this.source = source
        this.record = record
        this.installer = installer
        this.ownedSession = ownedSession
        this.capturedContext = capturedContext
        this.execution = execution
    }

    /**
     * Leaves source null; create fills it in afterwards for body 4 and the default.
     */
    constructor(
        record: Any?,
        installer: Any?,
        ownedSession: String?,
        capturedContext: Any?,
        execution: Any?,
        continuation: Continuation<Any?>?,
        classId: Int,
    ) : super(2, continuation) {
        this.classId = classId
        this.record = record
        this.installer = installer
        this.ownedSession = ownedSession
        this.capturedContext = capturedContext
        this.execution = execution
    }

    constructor(
        ownedSession: AtomicInteger,
        committed: AtomicBoolean,
        installer: PackageInstaller,
        record: CoreAppInstallRecord,
        context: Context,
        error: Throwable,
        continuation: Continuation<Any?>?,
    ) : super(2, continuation) {
        // The commit flag is stored in source and the failure in execution; body 2 reads them from
        // there.
        classId = 2
        this.ownedSession = ownedSession
        source = committed
        this.installer = installer
        this.record = record
        capturedContext = context
        execution = error
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (classId) {
            0 -> {
                // Rethrows a failed resume before any installer or record work starts.
                result.getOrThrow()
                val source: CoreAppUpdateSource? = this.source as CoreAppUpdateSource?
                if (source != null) {
                    (source.requireCurrent as () -> Any?).invoke()
                }
                val installRecord = record as CoreAppInstallRecord
                val packageInstaller = installer as PackageInstaller
                val owned = ownedSession as AtomicInteger
                // A negative id always creates a new session. Id 42 in state STAGING also creates
                // one, because only SUBMITTED or WAITING_USER sessions are reused.
                val candidateId = installRecord.sessionId
                // 旧会话仍存在且处于已提交或等待用户确认状态时沿用，否则新建会话并重新写入安装包。
                if (candidateId < 0 || packageInstaller.getSessionInfo(candidateId) == null || installRecord.state !in setOf(
                        CoreAppInstallState.SUBMITTED,
                        CoreAppInstallState.WAITING_USER
                    )
                ) {
                    val params = PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL
                    ).apply {
                        setAppPackageName(installRecord.packageName)
                        setSize(installRecord.length)
                        // setRequireUserAction exists only from API 31, so older devices keep the
                        // platform's default confirmation behaviour.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                        }
                    }
                    val created = packageInstaller.createSession(params)
                    // The new id is published before any write, so body 2 can abandon the session
                    // if a later step throws.
                    owned.set(created)
                    val staging =
                        installRecord.copy(sessionId = created, state = CoreAppInstallState.STAGING)
                    // If the stored record no longer matches installRecord, check throws
                    // IllegalStateException with this message, after the session has already been
                    // created.
                    check(CoreAppUpdateManager.replace(capturedContext as Context, installRecord, staging)) {
                        "APP_UPDATE_INSTALL_RECORD_REPLACED"
                    }
                    // liveRecord is updated only after the persisted swap to STAGING has
                    // succeeded.
                    CoreAppUpdateManager.liveRecord = staging
                    val jobContext = execution as CoroutineContext
                    // The nested use blocks close the input, the output stream and the session in
                    // reverse order, including when an exception is thrown.
                    packageInstaller.openSession(created).use { session ->
                        session.openWrite("base.apk", 0, installRecord.length)
                            .use { output ->
                                File(installRecord.path).inputStream()
                                    .use { input ->
                                        val buffer = ByteArray(128 * 1024)
                                        // Copies in chunks of 128 KiB until read returns -1 at end
                                        // of file.
                                        while (true) {
                                            // 复制过程中响应取消，并确认更新来源仍然有效。
                                            jobContext.ensureActive()
                                            // Reads the local source, which was null-checked once
                                            // above; a null source skips the check for the whole
                                            // copy.
                                            if (source != null) {
                                                (source.requireCurrent as () -> Any?).invoke()
                                            }
                                            val read = input.read(buffer)
                                            if (read < 0) break
                                            output.write(buffer, 0, read)
                                        }
                                    }
                                // Flushes the written bytes to storage while the stream is still
                                // open, before the session is closed.
                                session.fsync(output)
                            }
                    }
                    // Returns the STAGING copy carrying the new session id, not the record that
                    // came in.
                    return staging
                } else {
                    // On the reuse path nothing is written; only the existing id is published to
                    // the holder, and the record comes back unchanged.
                    owned.set(
                        installRecord.sessionId
                    )
                    return installRecord
                }
            }

            1 -> {
                result.getOrThrow()
                // The database comes from CoreDatabaseManager at run time and is not one of the
                // captured fields.
                val database = CoreDatabaseManager.getDatabase()
                val source = this.source as ShopDataScopeToken
                val record = this.record as ADManagerUtilLambda10
                val snapshot = this.installer as PosShiftSessionSnapshot
                val visibleStatus = this.ownedSession as JSONObject
                val remainingCash = this.capturedContext as List<*>
                val personalCashLedger = this.execution as JSONObject

                val ledgerBlock = `DeskInfoUtil$$ExternalSyntheticLambda1`(
                    database,
                    snapshot,
                    source,
                    visibleStatus,
                    remainingCash,
                    personalCashLedger
                )
                // The label includes the token and the database's identity hash, so the log can
                // tell database instances apart. The tracked block's result is read as a Boolean.
                val changed = CoreAppUpdateBusinessWork.track(
                    "shop-transaction token=$source database=${System.identityHashCode(database)}",
                    ADManagerUtilLambda10(
                        database,
                        source,
                        record,
                        ledgerBlock,
                        1
                    )
                ) as Boolean
                // Runs only when the transaction reports a change. The in-memory cash cache is
                // cleared first, then the committed-change ledger for the snapshot's shop is
                // advanced with SHIFT_SNAPSHOT.
                if (changed) {
                    ShiftCashStore.clearMemoryCache()
                    HandoverDataChangeStore.ledger.advanceCommittedChange(
                        snapshot.shopId,
                        HandoverDataChangeSource.SHIFT_SNAPSHOT
                    )
                }
                return changed
            }

            2 -> {
                // Only the cast comes before getOrThrow, so a failed resume still has no side
                // effect.
                val record = this.record as CoreAppInstallRecord
                result.getOrThrow()
                // Negative means no session was created. For example, with -1 the abandon step is
                // skipped and updateSession receives record.sessionId.
                val session = (this.ownedSession as AtomicInteger).get()
                val committed = this.source as AtomicBoolean
                if (!committed.get() && session >= 0) {
                    // A failed abandon is only logged, so the record update below still runs.
                    try {
                        (this.installer as PackageInstaller).abandonSession(session)
                    } catch (exception: Exception) {
                        CoreLogger.e(
                            "CoreAppUpdate",
                            "释放未提交安装会话失败 session=$session record=${record.json()}",
                            exception
                        )
                    }
                }
                // The flag is read again, so the record is updated only if the session is still
                // uncommitted at this point.
                if (!committed.get()) {
                    // Uses the live session id when it is at least 0, otherwise the record's id.
                    // For example, 57 gives 57, and -1 with a stored id of 12 gives 12.
                    CoreAppUpdateManager.updateSession(
                        capturedContext as Context,
                        record.attempt,
                        session.takeIf { it >= 0 } ?: record.sessionId,
                        BaseActivityExternalSyntheticLambda5(execution as Throwable, 17)
                    )
                }
                return Unit
            }

            3 -> {
                result.getOrThrow()
                val database = source as CoreRoomDatabase
                val command = record as DeskCleaningCommand
                val token = installer as ShopDataScopeToken
                // The same authority object is invoked before and after the capture, so an
                // authority lost during the capture is detected before the result is returned.
                val authority = `OrderSyncTaskService$initialize$30$1`(
                    execution as CoroutineContext,
                    token,
                    ownedSession as MasterSlaveSyncManager,
                    capturedContext as SyncLeaderFenceToken,
                    2
                )
                authority.invoke()
                ShopDataScope.requirePublishedBinding(token)
                // Both checks throw before any capture: require raises IllegalArgumentException on
                // a shop mismatch, and check raises IllegalStateException unless order mutation
                // has local authority.
                command.requireValid()
                require(command.shopId == token.shopId)
                check(
                    OrderSyncBridge.resolveOrderMutationAuthority(token) ==
                            OrderMutationAuthorityMode.LOCAL_AUTHORITY
                )
                // Throws IllegalArgumentException when there is no table-status snapshot authority
                // for the token.
                val tableStatusAuthority = requireNotNull(
                    OrderSyncBridge.resolveTableStatusSnapshotAuthority(token)
                )
                // The result is cast to org.json.JSONObject, not the fastjson JSONObject used in
                // body 1.
                val sent = WindowInsetsControllerCompat.Impl23.capture(
                    database,
                    token,
                    tableStatusAuthority,
                    `LanDeviceMembership$send$3`(authority, token),
                    `MasterSlaveSyncManager$$ExternalSyntheticLambda5`(
                        command,
                        database,
                        token,
                        tableStatusAuthority,
                        authority,
                        2
                    )
                ) as org.json.JSONObject
                // Authority and binding are checked again after the capture; only if both still
                // pass is the snapshot returned.
                authority.invoke()
                ShopDataScope.requirePublishedBinding(token)
                return sent
            }

            4 -> {
                result.getOrThrow()
                // This coroutine's own context, not a captured field; it is handed to the lambda
                // that drives the new request context.
                val jobContext = context
                val currentGuard = installer as DeviceControlRequestContext
                // Keeps the token of the current guard but wraps the send in a fresh
                // DeviceControlRequestContext bound to this coroutine.
                val transmitAction = DeviceControlRequestContext(
                    this.record as MasterSlaveSyncManager,
                    currentGuard.token,
                    `OrderSyncTaskService$$ExternalSyntheticLambda13`(jobContext, currentGuard, 5)
                )
                val sn = ownedSession as String
                // Any failure is captured, but cancellation is rethrown at once so the coroutine
                // still stops when cancelled.
                val send3 = runCatching {
                    OrderSyncTaskService.`_access$sendShopSyncCredentialsToPeer`(transmitAction, sn)
                }.onFailure { exception -> if (exception is CancellationException) throw exception }

                val reason = capturedContext as String
                val profile = execution as SyncDeviceProfile
                // Other failures are logged with reason, serial number and shopId and are not
                // rethrown; the method still returns a value.
                send3.exceptionOrNull()?.let { throwable ->
                    if (throwable is CancellationException) throw throwable
                    CoreLogger.e(
                        "OrderSyncTaskService",
                        "通信凭据补发失败 reason=$reason sn=$sn shopId=${profile.shopId}",
                        throwable,
                    )
                }
                // For example, sn "A1" with successSns containing "A1" returns null. A failed
                // send, a null result or a missing "A1" returns "A1".
                val dispatchResult = send3.getOrNull() as BusinessMessageDispatchResult?
                // 未确认发送成功时返回该设备序列号，成功时返回 null。
                return if (dispatchResult == null || sn !in dispatchResult.successSns) sn else null
            }

            else -> {
                // The scope that invoke passed in, stored by create; the launches below are
                // children of it.
                val scope = this.source as CoroutineScope
                result.getOrThrow()
                val map = record as LinkedHashMap<*, *>
                val dispatchResult = installer as BusinessMessageDispatchResult
                val sn = ownedSession as String
                val requestContext = capturedContext as DeviceControlRequestContext
                val mapLatest = execution as `FlowKt__MergeKt$mapLatest$1`
                // One child coroutine per map entry, started in the map's insertion order. None is
                // awaited, so the body returns right after starting them all.
                for ((key, value) in map.entries) {
                    val task = key as RealDataSyncTask
                    val pair = value as Pair<*, *>
                    scope.launch(
                        block = `MutatorMutex$mutate$2`(
                            pair,
                            dispatchResult,
                            sn,
                            requestContext,
                            mapLatest,
                            task,
                            null,
                            23
                        ) as suspend CoroutineScope.() -> Unit
                    )
                }
                return Unit
            }
        }
    }

    /**
     * 按当前 classId 复制出新的协程实例。
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // The completion becomes the parent continuation of the new instance.
        val continuation = completion as Continuation<Any?>
        when (classId) {
            // Bodies 0 to 3 ignore value; only 4 and the default store it in source.
            0 -> return CoreAppPackageInstallerInstallWork(
                source as CoreAppUpdateSource?,
                record as CoreAppInstallRecord?,
                installer as PackageInstaller?,
                ownedSession as AtomicInteger?,
                capturedContext as Context?,
                execution as CoroutineContext?,
                continuation,
                0
            )

            1 -> return CoreAppPackageInstallerInstallWork(
                source as ShopDataScopeToken?,
                record as ADManagerUtilLambda10?,
                installer as PosShiftSessionSnapshot?,
                ownedSession as JSONObject?,
                capturedContext as List<*>?,
                execution as JSONObject?,
                continuation,
                1
            )

            // Arguments are passed in the order of the body 2 constructor, which puts them back
            // into the same fields.
            2 -> return CoreAppPackageInstallerInstallWork(
                ownedSession as AtomicInteger,
                source as AtomicBoolean,
                installer as PackageInstaller,
                record as CoreAppInstallRecord,
                capturedContext as Context,
                execution as Throwable,
                continuation
            )

            3 -> return CoreAppPackageInstallerInstallWork(
                source as CoreRoomDatabase,
                record as DeskCleaningCommand,
                installer as ShopDataScopeToken,
                execution as CoroutineContext,
                ownedSession as MasterSlaveSyncManager,
                capturedContext as SyncLeaderFenceToken,
                continuation
            )

            4 -> {
                val work = CoreAppPackageInstallerInstallWork(
                    record as MasterSlaveSyncManager?,
                    installer as DeviceControlRequestContext?,
                    ownedSession as String?,
                    capturedContext as String?,
                    execution as SyncDeviceProfile?,
                    continuation,
                    4
                )
                // Stored although body 4 reads its own coroutine context instead of source.
                work.source = value
                return work
            }

            else -> {
                val work = CoreAppPackageInstallerInstallWork(
                    record as LinkedHashMap<*, *>?,
                    installer as BusinessMessageDispatchResult?,
                    ownedSession as String?,
                    capturedContext as DeviceControlRequestContext?,
                    execution as `FlowKt__MergeKt$mapLatest$1`?,
                    continuation,
                    5
                )
                // The default body later reads this value as its CoroutineScope.
                work.source = value
                return work
            }
        }
    }

    /**
     * 创建新实例并立即执行；classId 为 2 或其余转发分支时始终返回 Unit。
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // p1 must be a CoroutineScope and p2 a Continuation; either cast throws otherwise.
        val scope = p1 as CoroutineScope
        val continuation = p2 as Continuation<*>
        when (classId) {
            // The scope becomes create's value, and invokeSuspend runs on the new instance with a
            // success Unit, so getOrThrow passes.
            0 -> return (create(scope, continuation) as CoreAppPackageInstallerInstallWork)
                .invokeSuspend(Result.success(Unit))

            1 -> return (create(scope, continuation) as CoreAppPackageInstallerInstallWork)
                .invokeSuspend(Result.success(Unit))

            // The body's return value is discarded here and Unit is returned instead.
            2 -> {
                (create(scope, continuation) as CoreAppPackageInstallerInstallWork)
                    .invokeSuspend(Result.success(Unit))
                return Unit
            }

            3 -> return (create(scope, continuation) as CoreAppPackageInstallerInstallWork)
                .invokeSuspend(Result.success(Unit))

            4 -> return (create(scope, continuation) as CoreAppPackageInstallerInstallWork)
                .invokeSuspend(Result.success(Unit))

            else -> {
                (create(scope, continuation) as CoreAppPackageInstallerInstallWork)
                    .invokeSuspend(Result.success(Unit))
                // The value from invokeSuspend is dropped; the launched children keep running on
                // their own.
                return Unit
            }
        }
    }
}
