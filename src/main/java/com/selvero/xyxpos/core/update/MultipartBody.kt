package com.selvero.xyxpos.core.update

import android.content.Context
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.download.CoreDownloadManager
import com.selvero.xyxpos.core.download.CoreDownloadRoute
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CorePublicResource
import com.selvero.xyxpos.update.base.CheckWorker
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Project code that callers reach as `MultipartBody.Builder` (not OkHttp's). Kind 0
 * (`Builder(context, 0)`): the check of an APK that was downloaded earlier, run again before its
 * install is resumed or confirmed. Kind 25 (`Builder(context, 25)`): one update check, run by the
 * worker class [boundary] on the scheduler [type], reporting to the callback held by [parts].
 * Kind 14: that callback ([onNoUpdate], [ownership] of the automatic-work count, [onFailure]).
 */
object MultipartBody {
    class Builder(val context: Context?, val kind: Int) {
        var type: ConnectionPool? = null
        var parts: ConnectionPool? = null
        var boundary: Class<out CheckWorker>? = null
        var source: CoreAppUpdateSource? = null
        var manifestUrl: String = ""

        private var onNoUpdate: () -> Unit = {}
        private var ownership: AtomicBoolean = AtomicBoolean(true)
        private var onFailure: (Exception) -> Unit = {}

        constructor(
            onNoUpdate: () -> Unit,
            ownership: AtomicBoolean,
            onFailure: (Exception) -> Unit,
            kind: Int,
        ) : this(null, kind) {
            this.onNoUpdate = onNoUpdate
            this.ownership = ownership
            this.onFailure = onFailure
        }

        /**
         * Throws unless [file] still is the package [info] describes: its length, its SHA-256 when
         * the manifest gave one, and this app's package signed by the installed app's signers.
         */
        @OptIn(ExperimentalStdlibApi::class)
        fun verifyDeferred(info: CoreAppUpdateInfo, file: File) {
            if (!file.isFile || file.length() != info.length) {
                throw SecurityException("APP_UPDATE_ARCHIVE_CHANGED length=${file.length()} expected=${info.length}")
            }
            if (info.sha256.isNotEmpty()) {
                if (!sha256(file).equals(info.sha256, ignoreCase = true)) {
                    throw SecurityException("APP_UPDATE_SHA256_MISMATCH")
                }
            }
            val trust = SecureManifestVerifier.verifyArchive(file)
            if (trust.packageName != info.packageName) {
                throw SecurityException("APP_UPDATE_PACKAGE_MISMATCH package=${trust.packageName}")
            }
        }

        /** Kind 25: hands a new [boundary] worker for this check to the scheduler [type]. */
        fun check() {
            val workerClass = checkNotNull(boundary) { "APP_UPDATE_CHECK_WORKER_MISSING" }
            val worker = workerClass.getDeclaredConstructor(Runnable::class.java).newInstance(Runnable { runCheck() })
            checkNotNull(type) { "APP_UPDATE_CHECK_SCHEDULER_MISSING" }.execute(worker)
        }

        /**
         * The check itself, on the scheduler's thread: reads the manifest (through the source's
         * target reader, or straight from [manifestUrl] without one), and when it offers a newer
         * build of this package downloads the APK into the private update folder, verifies it and
         * hands it to [CoreAppUpdateInstallCoordinator]. The callback in [parts] hears "no update"
         * or the failure; the busy flags are released at the end either way.
         */
        internal fun runCheck() {
            val appContext = checkNotNull(context).applicationContext
            val callback = parts?.delegate as Builder?
            var downloading = false
            try {
                val current = source
                current?.requireCurrent?.invoke()
                val manifest = open(current, manifestUrl).stream.use { it.readBytes().toString(Charsets.UTF_8) }
                val item = JSONObject(manifest).getJSONArray("infoList").getJSONObject(0)
                val info = CoreAppUpdateInfo(item.getLong("fileSize"), item.getString("packageName"), item.getString("apkName"))
                info.versionName = item.getString("versionName")
                info.sha256 = item.optString("sha256").lowercase()
                info.source = current
                check(info.packageName == appContext.packageName) { "APP_UPDATE_PACKAGE_MISMATCH package=${info.packageName}" }
                val installed = CoreAppUpdateManager.installedVersion(appContext)
                if (!RxJavaPlugins.isNewAppVersion(installed, info.versionName)) {
                    CoreLogger.i("CoreAppUpdate", "无可用更新 installed=$installed offered=${info.versionName}")
                    CoreAppUpdateProgress.phase(CoreAppUpdatePhase.REQUIRED)
                    callback?.onNoUpdate?.invoke()
                    return
                }
                current?.validateTarget?.invoke(info.packageName, info.versionName, info.length, info.sha256)
                val name = if (info.fileName.endsWith(".apk")) info.fileName else "${info.fileName}.apk"
                val folder = File(appContext.filesDir, "app-update/${info.versionName}")
                check(folder.isDirectory || folder.mkdirs()) { "APP_UPDATE_FOLDER_UNAVAILABLE" }
                val file = File(folder, File(name).name)
                if (!file.isFile || file.length() != info.length ||
                    (info.sha256.isNotEmpty() && !sha256(file).equals(info.sha256, ignoreCase = true))
                ) {
                    downloading = true
                    CoreAppUpdateEngine.activeDownloads.incrementAndGet()
                    CoreAppUpdateEngine.publishBusy()
                    download(current, item.getString("apkUrl"), info.length, File(folder, file.name + ".part"), file)
                }
                CoreAppUpdateProgress.phase(CoreAppUpdatePhase.VERIFYING)
                verifyDeferred(info, file)
                CoreLogger.i("CoreAppUpdate", "更新包就绪 version=${info.versionName} file=${file.path}")
                CoreAppUpdateInstallCoordinator.scope.launch(Dispatchers.Main.immediate) {
                    CoreAppUpdateInstallCoordinator.pending =
                        StateLayer(info, appContext, file, callback?.onFailure ?: {}, true)
                    CoreAppUpdateInstallCoordinator.evaluate()
                }
            } catch (error: Exception) {
                CoreAppUpdateProgress.phase(CoreAppUpdatePhase.FAILED)
                CoreLogger.e("CoreAppUpdate", "应用更新检查失败 url=$manifestUrl", error)
                callback?.onFailure?.invoke(error)
            } finally {
                if (downloading) CoreAppUpdateEngine.activeDownloads.decrementAndGet()
                CoreAppUpdateEngine.checking.set(false)
                if (callback != null && callback.ownership.compareAndSet(false, true)) {
                    CoreAppUpdateEngine.automaticWork.decrementAndGet()
                }
                CoreAppUpdateEngine.publishBusy()
            }
        }

        private fun open(current: CoreAppUpdateSource?, url: String): CorePublicResource =
            if (current != null) {
                current.targetFor(url) as CorePublicResource
            } else {
                CoreDownloadManager.open(url, CoreDownloadRoute.DIRECT, "app-update")
            }

        /** Streams [url] into [part] with progress, then renames it to [file]. */
        private fun download(current: CoreAppUpdateSource?, url: String, length: Long, part: File, file: File) {
            CoreAppUpdateProgress.phase(CoreAppUpdatePhase.DOWNLOADING)
            val resource = open(current, url)
            val startedAt = System.currentTimeMillis()
            try {
                resource.stream.use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(65536)
                        var total = 0L
                        while (true) {
                            current?.requireCurrent?.invoke()
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            total += count
                            val elapsed = (System.currentTimeMillis() - startedAt).coerceAtLeast(1L)
                            val remaining = if (total > 0L) ((length - total).coerceAtLeast(0L) * elapsed / total / 1000L).toInt() else 0
                            CoreAppUpdateProgress.current.value =
                                CoreAppUpdateProgressSnapshot(CoreAppUpdatePhase.DOWNLOADING, total, length, remaining)
                        }
                    }
                }
            } catch (error: Exception) {
                resource.cancel()
                part.delete()
                throw error
            }
            check(part.length() == length) { "APP_UPDATE_DOWNLOAD_INCOMPLETE length=${part.length()} expected=$length" }
            file.delete()
            check(part.renameTo(file)) { "APP_UPDATE_DOWNLOAD_RENAME_FAILED" }
        }

        @OptIn(ExperimentalStdlibApi::class)
        private fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                }
            }
            return digest.digest().toHexString()
        }
    }
}
