package com.selvero.xyxpos.ad.data

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.download.CoreDownloadManager
import com.selvero.xyxpos.core.download.CoreDownloadRoute
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import com.selvero.xyxpos.ad.bean.AdDisplayItemUiState
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Download and cache media files on disk.
 * Local disk writes and downloads stay on this scope.
 * Cache updates are reported back to the UI layer through [onCacheUpdated].
 */
class AdMediaCacheRepository(
    internal val context: Context,
    private val onCacheUpdated: () -> Unit
) {

    internal data class DownloadResult(
        val file: File,
        /**
         * true: 当前调用真正创建并提交了这份缓存文件。
         * false: 命中已有缓存或复用了已有下载结果。
         */
        val committedByCurrentJob: Boolean
    )

    internal data class ExpectedCacheScope(
        val token: ShopDataScopeToken,
        val targetPaths: Set<String>
    )

    internal val repositoryScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineName("AdMediaCacheRepository")
    )
    internal val downloadLock = Any()
    internal val inFlightDownloads = mutableMapOf<String, Job>()
    internal val activeTempPaths = mutableSetOf<String>()

    private val notificationPending = AtomicBoolean(false)

    @Volatile
    internal var expectedCacheScope: ExpectedCacheScope? = null

    internal val closed = AtomicBoolean(false)

    private fun deleteOwnedFileIfObsolete(result: DownloadResult?) {
        // Deletes only a file this job committed itself, and never after the repository is closed.
        if (!closed.get() && result != null && result.committedByCurrentJob) {
            result.file.delete()
        }
    }

    /**
     * Downloads into a unique ".part" file next to [target] and then moves it into place,
     * unless a complete cache file already appeared meanwhile.
     */
    private fun downloadToFile(url: String, target: File): DownloadResult {
        target.parentFile?.mkdirs()
        // The random suffix keeps concurrent downloads of the same target from writing to one temp
        // file.
        val tempFile = File(target.parentFile, "${target.name}.${UUID.randomUUID()}.part")
        synchronized(downloadLock) {
            activeTempPaths.add(tempFile.absolutePath)
        }
        try {
            // Straight from the URL: an ad display never has a master connection state for the master route.
            CoreDownloadManager.writeTo(url, tempFile, "advertisement", CoreDownloadRoute.DIRECT)
            // Another download may have committed the target while this one ran; that file is kept
            // and reported as not committed here.
            if (isCompleteCacheFile(target)) {
                return DownloadResult(target, false)
            }
            // An existing target here is empty or not a regular file, so it is removed before the
            // rename can succeed.
            if (target.exists() && !target.delete()) {
                throw IllegalStateException("残缺广告素材无法替换")
            }
            if (!tempFile.renameTo(target)) {
                throw IllegalStateException("广告素材缓存文件无法提交")
            }
            return DownloadResult(target, true)
        } finally {
            // Runs on every exit; after a successful rename the temp file is already gone, after a
            // failure its remains are deleted.
            if (tempFile.exists()) {
                tempFile.delete()
            }
            synchronized(downloadLock) {
                activeTempPaths.remove(tempFile.absolutePath)
            }
        }
    }

    /**
     * Background download of one online item into [cacheFile]. A file that is no longer expected
     * when the download ends is removed again; otherwise the UI is told once that the cache changed.
     */
    internal fun downloadToCache(cacheFile: File, item: AdDisplayItemUiState, token: ShopDataScopeToken, path: String) {
        var result: DownloadResult? = null
        try {
            if (!isStillExpected(token, path)) return
            result = downloadToFile(item.uri ?: return, cacheFile)
            if (!isStillExpected(token, path)) {
                deleteOwnedFileIfObsolete(result)
                return
            }
            // Several downloads finishing together report one update.
            if (!closed.get() && notificationPending.compareAndSet(false, true)) {
                notificationPending.set(false)
                onCacheUpdated()
            }
        } catch (e: CancellationException) {
            deleteOwnedFileIfObsolete(result)
            throw e
        } catch (e: Exception) {
            CoreLogger.e("AdMediaCacheRepository", "广告素材下载失败 id=${item.id} path=$path", e)
        } finally {
            synchronized(downloadLock) {
                inFlightDownloads.remove(path)
            }
        }
    }

    private fun isStillExpected(token: ShopDataScopeToken, path: String): Boolean {
        val scope = expectedCacheScope ?: return false
        // False when the scope was replaced, the path is no longer targeted, or requireUnchanged
        // rejects the token.
        if (scope.token != token || !scope.targetPaths.contains(path)) return false
        return try {
            ShopDataScope.requireUnchanged(token)
            true
        } catch (e: IllegalStateException) {
            false
        }
    }

    companion object {
        /**
         * 只有文件长度非 0 的普通文件才视为可复用缓存。
         */
        internal fun isCompleteCacheFile(file: File): Boolean {
            return file.isFile && file.length() > 0L
        }
    }
}
