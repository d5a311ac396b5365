/*
 * Keeps one persisted install record for a downloaded APK and moves that APK through an Android
 * PackageInstaller session. prepareVerified hashes and checks the file and stores a READY record.
 * install then copies the file into a new session, writes the new session id back into the record,
 * runs onPrepared, and commits with a broadcast PendingIntent before marking the record SUBMITTED.
 * The record sits in an AtomicFile under filesDir. read, write, replace and updateSession
 * synchronize on this object, so each compare-and-write step finishes before another starts.
 * liveAttempt, liveRecord and liveSource mark the install running in this process; finish clears
 * them only for a matching attempt and session. check gates update checks on the device's role,
 * the master's version and a 30-second grace countdown before starting the check.
 */
package com.selvero.xyxpos.core.update

import com.selvero.xyxpos.core.coroutine.launchIsolated
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.SystemClock
import android.util.AtomicFile
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.device.CoreMasterConnection
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreTransportSecurityPolicy
import com.selvero.xyxpos.update.util.ActivityManager
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

object CoreAppUpdateManager {
    private val logTag = "CoreAppUpdate"

    //prepared but not yet shown
    var confirmation: Pair<CoreAppInstallRecord, Intent>? = null

    /**
     * File identity (path, length, mtime, installed version, expected hash) that reconcile last
     * hashed and found matching, so an unchanged APK is not hashed again.
     */
    @Volatile
    var confirmedIdentity: List<String>? = null

    /**
     * Set when install starts; isLive and finish require this and liveRecord's session id to match
     * together.
     */
    @Volatile
    var liveAttempt: String? = null

    /**
     * Replaced with the record carrying the new session id only while liveAttempt still names the
     * same attempt.
     */
    @Volatile
    var liveRecord: CoreAppInstallRecord? = null

    /**
     * Handed to showConfirmation only while the confirmed record is still live.
     */
    var liveSource: CoreAppUpdateSource? = null

    /**
     * Its result becomes part of a branch device's start identity; if it throws, null is used
     * instead.
     */
    @Volatile
    var sourceIdentityProvider: (() -> Any?)? = null

    /**
     * Called with the host flag; if unset, check reports an IllegalStateException through
     * onFailure.
     */
    @Volatile
    var sourceProvider: ((Boolean) -> CoreAppUpdateSource)? = null

    /**
     * The stored record must still carry record.attempt and record.sessionId, otherwise
     * updateSession returns null and checkNotNull throws, which abandons the new session. Any
     * failure is rethrown after cleanup, including cancellation.
     */
    suspend fun install(
        context: Context,
        record: CoreAppInstallRecord,
        source: CoreAppUpdateSource?,
        onPrepared: suspend () -> Unit,
    ) {
        // Marked live before any I/O, so finish can clear it even when preparation fails early.
        liveAttempt = record.attempt
        liveRecord = record
        liveSource = source
        val installer = context.packageManager.packageInstaller
        var activeRecord = record
        // id stays -1 until createSession returns, and submitting flips just before commit; the
        // catch block uses both to decide whether there is a session to abandon.
        val id = AtomicInteger(-1)
        val submitting = AtomicBoolean(false)
        // Captured so the copy loop, running on the IO dispatcher, stops between buffers once the
        // caller is cancelled.
        val callerContext = coroutineContext

        try {
            activeRecord =
                withContext(Dispatchers.IO) {
                    val parameters =
                        PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                    val sessionId = installer.createSession(parameters)
                    id.set(sessionId)
                    val packageName = context.packageName
                    CoreLogger.i(
                        logTag,
                        "开始写入 APK session=$sessionId package=$packageName file=${record.path}",
                    )
                    val prepared =
                        checkNotNull(
                            updateSession(context, record.attempt, record.sessionId) {
                                it.copy(sessionId = sessionId)
                            },
                        )
                    // A newer install may have taken over liveAttempt meanwhile; its live record
                    // must not be overwritten.
                    if (liveAttempt == prepared.attempt) {
                        liveRecord = prepared
                    }
                    // The whole file becomes one session entry named after the package, with
                    // prepared.length declared as its size. Before each 64 KiB read the loop
                    // checks cancellation and asks the source to confirm it is current; a source
                    // that throws aborts the copy.
                    installer.openSession(sessionId).use { session ->
                        File(prepared.path).inputStream().use { input ->
                            session.openWrite(packageName, 0, prepared.length).use { output ->
                                val buffer = ByteArray(65536)
                                var total = 0L
                                while (true) {
                                    callerContext.ensureActive()
                                    source?.requireCurrent?.invoke()
                                    val count = input.read(buffer)
                                    if (count < 0) break
                                    output.write(buffer, 0, count)
                                    total += count
                                }
                                // Flushes the written bytes to storage before the session is
                                // closed and later committed.
                                session.fsync(output)
                                CoreLogger.i(logTag, "APK 写入完成 session=$sessionId bytes=$total")
                            }
                        }
                    }
                    prepared
                }
            // onPrepared runs between writing and committing, and the source is checked again
            // afterwards, so one that went stale meanwhile stops the install before anything is
            // submitted.
            onPrepared()
            source?.requireCurrent?.invoke()
            withContext(Dispatchers.IO) {
                val current = activeRecord
                // The session id serves as the request code and the attempt is the last URI
                // segment, so two installs never share one PendingIntent.
                val sender =
                    PendingIntent.getBroadcast(
                        context,
                        current.sessionId,
                        Intent(context, CoreAppInstallResultReceiver::class.java).apply {
                            // The receiver matches the result to this attempt by the last path
                            // segment.
                            data = android.net.Uri.parse("core-app-update://install/" + current.attempt)
                            putExtra(CoreAppInstallRecord.EXTRA_ATTEMPT, current.attempt)
                            putExtra(CoreAppInstallRecord.EXTRA_SESSION, current.sessionId)
                        },
                        PendingIntent.FLAG_MUTABLE,
                    )
                // Flagged before commit: once the system may hold the session, a later failure
                // must neither abandon it nor clear live state.
                installer.openSession(current.sessionId).use { session ->
                    submitting.set(true)
                    session.commit(sender.intentSender)
                }
                // Becomes SUBMITTED only if the stored record still matches; otherwise the
                // unchanged in-memory record is kept.
                activeRecord =
                    updateSession(context, current.attempt, current.sessionId) {
                        it.copy(state = CoreAppInstallState.SUBMITTED)
                    } ?: current
                CoreLogger.i(logTag, "安装 session 已提交系统 session=${current.sessionId}")
            }
        } catch (error: Throwable) {
            if (!submitting.get()) {
                val sessionId = id.get()
                // Uses the created session id when one exists, because liveRecord already carries
                // that id after the record update.
                finish(record.attempt, if (sessionId >= 0) sessionId else record.sessionId)
            }
            // NonCancellable lets abandonment and logging run even when the failure itself is a
            // cancellation.
            withContext(NonCancellable + Dispatchers.IO) {
                val sessionId = id.get()
                if (submitting.get()) {
                    CoreLogger.e(logTag, "安装已提交但本地收口失败 session=$sessionId", error)
                } else {
                    if (sessionId >= 0) {
                        try {
                            installer.abandonSession(sessionId)
                        } catch (abandonError: Exception) {
                            CoreLogger.e(
                                logTag,
                                "作废安装 session 失败 session=$sessionId",
                                abandonError,
                            )
                        }
                    }
                    if (error is CancellationException) {
                        CoreLogger.i(logTag, "安装任务已取消 session=$sessionId")
                    } else {
                        CoreLogger.e(logTag, "安装准备失败 session=$sessionId", error)
                    }
                }
            }
            throw error
        }
    }

    // Starts an update check. A branch device only starts once the master's newer version has been
    // pending for a grace period (or was authorized); a host device may first run host recovery.
    @JvmStatic
    internal fun check(
        context: Context,
        showProgress: Boolean,
        onNoUpdate: () -> Unit = {},
        onProgress: () -> Unit = {},
        onFailure: (Exception) -> Unit = {},
        isManual: Boolean = false,
    ): Boolean {
        // Nothing happens while the role is unknown. The result is false only when busy state
        // refuses the check; deferred, skipped or failed starts return true.
        val host = OrderSyncBridge.localHostState.value ?: return true

        // Claims the shared checking flag by compare-and-set and refuses while automatic work or
        // downloads are active.
        fun execute(source: CoreAppUpdateSource?): Boolean {
            val showPrompt = host && showProgress
            val busy = CoreAppUpdateEngine.checking
            val automaticWork = CoreAppUpdateEngine.automaticWork
            if (automaticWork.get() > 0 ||
                CoreAppUpdateEngine.activeDownloads.get() > 0 ||
                !busy.compareAndSet(false, true)
            ) {
                return false
            }
            // Prompted host checks start owned; automatic checks add to automaticWork and start
            // unowned, so exactly one compare-and-set on this flag later takes back that
            // increment.
            val ownership = AtomicBoolean(showPrompt)
            if (!showPrompt) automaticWork.incrementAndGet()
            CoreAppUpdateEngine.publishBusy()
            return try {
                source?.requireCurrent?.invoke()
                CoreAppUpdateProgress.phase(CoreAppUpdatePhase.CHECKING)
                // The manifest URL must pass the secure-HTTP check; a rejection goes through the
                // catch below.
                val assetUrl =
                    CoreTransportSecurityPolicy.requireSecureHttpUrl(RxJavaPlugins.appUpdateManifestUrl(), true)
                CoreLogger.i(
                    logTag,
                    "检查应用更新 url=$assetUrl package=${context.packageName} showPrompt=$showPrompt",
                )
                // ConnectionPool.DEFAULT is created on first use and shared by later checks.
                if (ConnectionPool.DEFAULT == null) {
                    ConnectionPool.DEFAULT = ConnectionPool(14, false)
                }
                val scheduler = ConnectionPool.DEFAULT
                val build = MultipartBody.Builder(context, 25)
                build.type = scheduler
                build.source = source
                build.manifestUrl = assetUrl
                val callbackHolder = ConnectionPool(15, false)
                build.parts = callbackHolder
                callbackHolder.delegate = null
                build.boundary = CoreMasterRoutedCheckWorker::class.java
                // The same ownership flag reaches the delegate alongside onNoUpdate and onFailure.
                callbackHolder.delegate = MultipartBody.Builder(onNoUpdate, ownership, onFailure, 14)
                build.check()
                true
            } catch (error: Exception) {
                // A start failure releases the checking flag and reports through onFailure but
                // still returns true, so callers don't read it as busy.
                CoreAppUpdateProgress.phase(CoreAppUpdatePhase.FAILED)
                busy.set(false)
                // Decrements automaticWork only if this path wins the shared ownership flag, so
                // the counter is not lowered twice.
                if (ownership.compareAndSet(false, true)) {
                    CoreAppUpdateEngine.automaticWork.decrementAndGet()
                }
                CoreAppUpdateEngine.publishBusy()
                CoreLogger.e(logTag, "启动应用更新检查失败", error)
                onFailure(error)
                true
            }
        }

        // A host drops any branch-side gate, so a later branch role starts a fresh grace period.
        if (host) {
            CoreAppUpdateStartGate.countdown?.cancel()
            CoreAppUpdateStartGate.pending = null
            CoreAppUpdateStartGate.authorized = null
        }
        if (!host) {
            val connection = CoreMasterConnection.state.value
            val masterVersion = connection.masterVersion
            // A branch needs a connected master and non-blank local and master versions; otherwise
            // the call is skipped.
            if (
                OrderSyncBridge.masterCommunicationConnectedState.value != true ||
                masterVersion.isNullOrBlank() ||
                connection.localVersion.isBlank()
            ) {
                return true
            }
            try {
                // When the master is not newer, the gate is reset so that a later upgrade starts
                // its own countdown.
                if (!RxJavaPlugins.isNewAppVersion(connection.localVersion, masterVersion)) {
                    CoreAppUpdateStartGate.countdown?.cancel()
                    CoreAppUpdateStartGate.pending = null
                    CoreAppUpdateStartGate.authorized = null
                    return true
                }
            } catch (error: Exception) {
                CoreLogger.e(logTag, "主分机版本不可比较 versions=$connection", error)
                onFailure(error)
                return true
            }
            val localIdentity = connection.localVersion
            val bindingGeneration = ShopDataScope.bindingGenerationState.value
            val sourceIdentity =
                try {
                    sourceIdentityProvider?.invoke()
                } catch (error: Exception) {
                    CoreLogger.e(logTag, "读取升级来源身份失败", error)
                    null
                }
            // Any change to the local version, master version, binding generation or source
            // identity yields a different identity and so a new gate.
            val startIdentity =
                CoreAppUpdateStartIdentity(
                    localIdentity,
                    masterVersion,
                    bindingGeneration,
                    sourceIdentity,
                )
            if (CoreAppUpdateStartGate.authorized != startIdentity) {
                if (CoreAppUpdateStartGate.pending == startIdentity) return true
                CoreAppUpdateStartGate.countdown?.cancel()
                CoreAppUpdateStartGate.pending = startIdentity
                CoreAppUpdateProgress.retryFromMaster = {
                    if (CoreAppUpdateStartGate.pending == startIdentity) {
                        CoreAppUpdateStartGate.authorized = startIdentity
                    }
                }
                // The deadline uses elapsedRealtime, so wall-clock changes don't shorten or
                // stretch the grace period.
                val deadline = SystemClock.elapsedRealtime() + 30_000L
                CoreAppUpdateStartGate.countdown =
                    CoreAppUpdateStartGate.scope.launchIsolated {
                        delay(deadline - SystemClock.elapsedRealtime())
                        // A countdown whose identity was replaced by a newer pending one
                        // authorizes nothing.
                        if (CoreAppUpdateStartGate.pending != startIdentity) return@launchIsolated
                        CoreAppUpdateStartGate.authorized = startIdentity
                        CoreLogger.i(
                            logTag,
                            "主分机更新恢复宽限期结束，开始 identity=$startIdentity",
                        )
                    }
                return true
            }
        }
        // Captured once, so host recovery and execute both use the same source.
        val source =
            try {
                val provider = sourceProvider ?: throw IllegalStateException("APP_UPDATE_SOURCE_UNAVAILABLE")
                provider(host)
            } catch (error: Exception) {
                CoreLogger.e(logTag, "捕获更新来源失败 host=$host", error)
                CoreAppUpdateProgress.phase(CoreAppUpdatePhase.FAILED)
                onFailure(error)
                return true
            }
        // Automatic host checks first run host recovery, which calls execute through the trailing
        // lambda; manual checks go straight to execute.
        if (host && !isManual) {
            if (CoreAppUpdateEngine.workInProgress.value) return false
            CoreAppUpdateHostRecovery.check(context.applicationContext, source, onFailure = { onFailure(it as Exception) }) {
                execute(source)
            }
            return true
        }
        return execute(source)
    }

    /** An update trigger changed (role, connection, versions): a held system confirmation gets another chance to show. */
    @JvmStatic
    fun onTriggerChanged() {
        showConfirmation()
    }

    /**
     * A replica that lost its master gives up what it held as host: the installer session of a
     * host install record that was prepared but not yet submitted is abandoned, in the background.
     */
    @JvmStatic
    fun releaseHostLeaseInBackground() {
        // Does nothing until host recovery has stored a context.
        val context = CoreAppUpdateHostRecovery.context ?: return
        CoreAppUpdateStartGate.scope.launchIsolated {
            withContext(Dispatchers.IO) {
                val record = read(context) ?: return@withContext
                // Only a host record still READY (prepared, not submitted) is released, and live
                // state is cleared only when cancel reports success.
                if (!record.host || record.state != CoreAppInstallState.READY) return@withContext
                if (CoreAppUpdateHandler.cancel(context, record)) {
                    CoreLogger.i(logTag, "非主机释放未提交的安装会话 session=${record.sessionId}")
                    finish(record.attempt, record.sessionId)
                }
            }
        }
    }

    /**
     * Looks again, on request, for an unfinished host install of the source [sourceProvider] gives
     * (host recovery's explicit check); with [showFailure] a failure marks the update as failed.
     */
    @JvmStatic
    fun checkRecoveredTarget(
        application: Context,
        sourceProvider: () -> CoreAppUpdateSource?,
        showFailure: Boolean,
    ) {
        // A provider that throws or returns null ends the call after logging.
        val source =
            try {
                sourceProvider()
            } catch (error: Exception) {
                CoreLogger.e(logTag, "捕获恢复来源失败", error)
                null
            } ?: return
        CoreAppUpdateHostRecovery.check(
            application.applicationContext,
            source,
            explicit = true,
            onFailure = { error ->
                CoreLogger.e(logTag, "恢复安装检查失败", error)
                if (showFailure) CoreAppUpdateProgress.phase(CoreAppUpdatePhase.FAILED)
            },
        )
    }

    /**
     * Clears state only for a matching attempt and session id, so a late call for an old install
     * cannot wipe a newer one.
     */
    @JvmStatic
    fun finish(attempt: String?, sessionId: Int) {
        if (liveAttempt == attempt && liveRecord?.sessionId == sessionId) {
            liveAttempt = null
            liveRecord = null
            liveSource = null
        }
        if (confirmation?.first?.attempt == attempt && confirmation?.first?.sessionId == sessionId) {
            confirmation = null
        }
    }

    /**
     * Compare-and-set on the stored record by ==: it writes next only when the stored record
     * equals expected; if it differs or is missing, it returns false and nothing is written.
     */
    @Synchronized
    fun replace(
        context: Context,
        expected: CoreAppInstallRecord,
        next: CoreAppInstallRecord,
    ): Boolean {
        if (read(context) == expected) {
            write(context, next)
            return true
        }
        return false
    }

    /**
     * Marks the record INSTALLED once the running package's version string equals record.version,
     * its base APK has record.length bytes and its SHA-256 matches record.sha256 ignoring case.
     */
    @JvmStatic
    @OptIn(ExperimentalStdlibApi::class)
    fun reconcile(context: Context, record: CoreAppInstallRecord): CoreAppInstallRecord {
        val installed = installedVersion(context)
        val applicationInfo = context.packageManager.getApplicationInfo(context.packageName, 0)
        val file = File(applicationInfo.sourceDir)

        if (installed == record.version && file.length() == record.length) {
            val identity = listOf(
                file.path,
                file.length().toString(),
                file.lastModified().toString(),
                installed,
                record.sha256,
            )

            // A hash mismatch returns the record unchanged and leaves the cache as it was, so the
            // next call hashes again.
            if (confirmedIdentity != identity) {
                val digest = MessageDigest.getInstance("SHA-256")
                file.inputStream().use { input ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        val count = input.read(buffer)
                        if (count >= 0) {
                            digest.update(buffer, 0, count)
                        } else {
                            break
                        }
                    }
                }
                if (!digest.digest().toHexString().equals(record.sha256, ignoreCase = true)) {
                    return record
                }
                confirmedIdentity = identity
            }
            // If the stored record has moved to another attempt or session, updateSession returns
            // null and the passed record is returned.
            if (record.state != CoreAppInstallState.INSTALLED) {
                val updated = updateSession(context, record.attempt, record.sessionId) {
                    it.copy(state = CoreAppInstallState.INSTALLED)
                }
                if (updated != null) {
                    return updated
                }
            }
        }
        return record
    }

    @JvmStatic
    fun showConfirmation() {
        val pending = confirmation ?: return
        val record = pending.first
        val intent = pending.second
        // A record that is no longer live gets no source, so the currency check below passes
        // trivially.
        val source = if (isLive(record)) liveSource else null
        // Clears only if confirmation is still this same pair, so a newer confirmation set
        // meanwhile survives.
        val onShown = {
            if (confirmation === pending) confirmation = null
        }
        val onStale = {
            finish(pending.first.attempt, pending.first.sessionId)
        }
        val checking = CoreAppInstallConfirmationAuthority.checking
        // One check job at a time; while one runs, or no activity is resumed, the confirmation
        // stays held for a later trigger.
        if (checking != null && checking.isActive) return
        val manager = ActivityManager.manager
        if (manager.resumedActivity() == null) return
        val application = CoreAppInstallConfirmationAuthority.application
            ?: manager.resumedActivity()?.applicationContext
            ?: return
        CoreAppInstallConfirmationAuthority.checking =
            CoreAppInstallConfirmationAuthority.scope.launchIsolated {
                // The update source must still be current before the system confirmation is shown.
                val current = withContext(Dispatchers.IO) {
                    // A null source makes the call succeed; a throwing source marks the
                    // confirmation stale and finishes its attempt.
                    runCatching { source?.requireCurrent?.invoke() }.isSuccess
                }
                if (!current) {
                    onStale()
                    return@launchIsolated
                }
                onShown()
                // A copy of the intent gets FLAG_ACTIVITY_NEW_TASK because it starts from an
                // application context.
                application.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
    }

    @JvmStatic
    fun isLive(record: CoreAppInstallRecord): Boolean =
        liveAttempt == record.attempt && liveRecord?.sessionId == record.sessionId

    @JvmStatic
    fun installedVersion(context: Context): String {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // Example: versionName "2.3" with version code 41 gives "2.3.41"; longVersionCode is read
        // from API 28 on.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        return "${info.versionName}.$code"
    }

    /**
     * Uses the manifest hash when non-empty, otherwise hashes the file. An existing record is
     * reused only if every field matches and it is READY, or SUBMITTED/WAITING_USER with its
     * session still known to the installer; otherwise a fresh READY record with a random attempt
     * and sessionId -1 replaces it.
     */
    @JvmStatic
    @OptIn(ExperimentalStdlibApi::class)
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun prepareVerified(
        context: Context,
        info: CoreAppUpdateInfo,
        file: File,
        showPrompt: Boolean,
    ): CoreAppInstallRecord {
        //SHA256
        val sha256 = info.sha256.ifEmpty {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val count = input.read(buffer)
                    if (count >= 0) {
                        digest.update(buffer, 0, count)
                    } else {
                        break
                    }
                }
            }
            digest.digest().toHexString()
        }
        val current = read(context)
        if (current != null) {
            if (current.packageName == info.packageName &&
                current.version == info.versionName &&
                current.sha256.equals(sha256, ignoreCase = true) &&
                current.scope == info.source?.resumeScope &&
                current.host == showPrompt &&
                current.path == file.canonicalPath &&
                current.length == file.length() &&
                (
                    current.state == CoreAppInstallState.READY ||
                        (
                            current.state in setOf(
                                CoreAppInstallState.SUBMITTED,
                                CoreAppInstallState.WAITING_USER,
                            ) &&
                                context.packageManager.packageInstaller.getSessionInfo(
                                    current.sessionId,
                                ) != null
                            )
                    )
            ) {
                return current
            }
        }
        // A leftover session that never reached INSTALLED is abandoned first; a cleanup failure is
        // only logged.
        if (current != null && current.sessionId >= 0 && current.state != CoreAppInstallState.INSTALLED) {
            try {
                if (context.packageManager.packageInstaller.getSessionInfo(current.sessionId) != null) {
                    context.packageManager.packageInstaller.abandonSession(current.sessionId)
                }
            } catch (error: Exception) {
                CoreLogger.e(logTag, "清理上轮未提交安装会话失败 record=${current.json()}", error)
            }
        }
        val created = CoreAppInstallRecord(
            packageName = info.packageName,
            version = info.versionName,
            path = file.canonicalPath,
            length = file.length(),
            sha256 = sha256,
            scope = info.source?.resumeScope,
            host = showPrompt,
            attempt = UUID.randomUUID().toString(),
            sessionId = -1,
            state = CoreAppInstallState.READY,
            status = null,
            message = "",
        )
        // Validated before writing, so a record with a rejected path is never stored.
        requirePrivatePath(context, created)
        write(context, created)
        return created
    }

    /**
     * Only a missing file maps to null; malformed JSON and other I/O errors propagate to the
     * caller.
     */
    @Synchronized
    fun read(context: Context): CoreAppInstallRecord? = try {
        val baseFile = File(context.filesDir, "app-update/installation.json")
        val atomicFile = AtomicFile(baseFile)
        atomicFile.openRead().use { input ->
            CoreAppInstallRecord.parse(JSONObject(input.readBytes().toString(StandardCharsets.UTF_8)))
        }
    } catch (_: FileNotFoundException) {
        null
    }

    @Synchronized
    fun write(context: Context, value: CoreAppInstallRecord) {
        val baseFile = File(context.filesDir, "app-update/installation.json")
        val atomicFile = AtomicFile(baseFile)
        val parentFile = atomicFile.baseFile.parentFile
        // Throws IllegalStateException when the directory cannot be created.
        check(parentFile.isDirectory || parentFile.mkdirs())
        val stream = atomicFile.startWrite()
        try {
            stream.write(value.json().toString().toByteArray(StandardCharsets.UTF_8))
            // finishWrite replaces the record in one step; on any failure failWrite drops the
            // partial data and the previous record stays.
            atomicFile.finishWrite(stream)
        } catch (t: Throwable) {
            atomicFile.failWrite(stream)
            throw t
        }
    }

    /**
     * Read, match and write run under one lock, so the update cannot interleave with another
     * synchronized read or write. It returns null and writes nothing unless both attempt and
     * session id still match.
     */
    @Synchronized
    fun updateSession(
        context: Context,
        attempt: String,
        sessionId: Int,
        update: (CoreAppInstallRecord) -> CoreAppInstallRecord,
    ): CoreAppInstallRecord? {
        val current = read(context) ?: return null
        if (current.attempt != attempt || current.sessionId != sessionId) return null
        val next = update(current)
        write(context, next)
        return next
    }

    /**
     * The version must be dot-separated digits ("2.3.41" passes, "2.3-beta" fails) and the package
     * must be this app. After canonicalizing, which resolves ".." and symlinks, the file must sit
     * directly in filesDir/app-update/<version> with an .apk extension; any violation throws
     * IllegalStateException.
     */
    @JvmStatic
    fun requirePrivatePath(context: Context, record: CoreAppInstallRecord): File {
        val version = record.version
        check(
            record.packageName == context.packageName &&
                Pattern.compile("[0-9]+(\\.[0-9]+)*").matcher(version).matches(),
        )
        val root = File(context.filesDir, "app-update/$version").canonicalFile
        val file = File(record.path).canonicalFile
        check(file.parentFile == root && file.extension == "apk")
        return file
    }

}
