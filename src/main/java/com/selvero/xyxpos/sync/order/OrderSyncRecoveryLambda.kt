/*
 * Handles two device-control steps: logging a failed recovery step with its peer and shop, and
 * copying a public resource into a temporary file. The relay tries a non-empty local
 * transferred-image file first, then Glide's disk cache only. If neither gives a file, it
 * downloads the URL directly. The request context is checked throughout the copy, and reserve
 * receives the byte size before any data is written.
 */
package com.selvero.xyxpos.sync.order

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.target.Target
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.download.CoreDownloadManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.image.CoreTransferredImages
import com.selvero.xyxpos.ordersystem.device.context
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class OrderSyncRecoveryLambda(
    private val peer: String,
    private val token: ShopDataScopeToken,
    private val requestContext: DeviceControlRequestContext,
) : (String, Exception) -> Unit {
    override fun invoke(
        name: String,
        failure: Exception,
    ) {
        val shopId = token.shopId
        CoreLogger.e(
            "OrderSyncTaskService",
            "设备上线独立恢复失败 step=" + name + " peer=" + peer + " shopId=" + shopId,
            failure,
        )
        // Runs after the log call, so the failure is logged whatever this check does.
        requestContext.requireCurrent()
    }
}

class OrderSyncCachedResourceRelay(
    private val url: String,
    private val requestContext: DeviceControlRequestContext,
    private val token: ShopDataScopeToken,
) : (File, (Long) -> Unit) -> Unit {
    override fun invoke(
        temporary: File,
        reserve: (Long) -> Unit,
    ) {
        // Kept as a function so the same check also serves as the downloader's per-tick callback.
        val ensureCurrent: () -> Unit = { requestContext.requireCurrent() }
        ensureCurrent()
        val appContext = context
        val cachedFile =
            (CoreTransferredImages.resolve(url) as? File)
                ?.takeIf { it.isFile && it.length() > 0L }
        val manager = Glide.with(appContext)
        // The Glide request is built only when no local file exists, and onlyRetrieveFromCache
        // makes a cache miss fail instead of fetching.
        val cacheRequest =
            if (cachedFile == null) {
                manager
                    .downloadOnly()
                    .load(url)
                    .onlyRetrieveFromCache(true)
                    .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
            } else {
                null
            }

        val source =
            try {
                // Waits at most 2 seconds; a miss or timeout throws and falls into the download
                // branch.
                cachedFile ?: requireNotNull(cacheRequest).get(2, TimeUnit.SECONDS)
            } catch (error: Exception) {
                if (cacheRequest != null) {
                    manager.clear(cacheRequest)
                }
                // Interruption and cancellation propagate instead of starting a download.
                if (error is InterruptedException || error is CancellationException) {
                    throw error
                }

                val cacheFailure = error.cause as? GlideException
                // A GlideException cause with no root causes is not logged; any other failure is.
                if (cacheFailure == null || cacheFailure.rootCauses.isNotEmpty()) {
                    CoreLogger.e(
                        "CachedPublicImage",
                        "图片缓存读取失败，继续公开资源下载 url=" + url,
                        error,
                    )
                }
                // Not in the local image cache: download the public resource directly.
                CoreDownloadManager.writeTo(
                    urlOrPath = url,
                    temporary = temporary,
                    owner = "master-resource-cache",
                    onStart = { total: Long -> reserve(total) },
                    onTick = ensureCurrent,
                )
                CoreLogger.i(
                    "DevicePublicResourceRelay",
                    "主机缓存公开素材 url=" + url + " bytes=" + temporary.length(),
                )
                // Returns here, so the copy and finally below never run for a download; the cache
                // request was already cleared above.
                return
            }

        try {
            ensureCurrent()
            // For example, an empty or 2 GiB source fails here, and the temporary file is deleted.
            check(source.isFile && source.length() in 1L..1024L * 1024L * 1024L)
            reserve(source.length())
            source.inputStream().buffered().use { input ->
                temporary.outputStream().buffered().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Checked before each 64 KiB read, so a stale request stops the copy
                        // partway.
                        ensureCurrent()
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                    }
                }
            }
            // A short copy counts as a failure and deletes the temporary file below.
            if (temporary.length() != source.length()) {
                error("RESOURCE_INCOMPLETE")
            }
            CoreLogger.i(
                "CachedPublicImage",
                buildString {
                    append("复用本地图片缓存 url=")
                    append(url)
                    append(" bytes=")
                    append(temporary.length())
                },
            )
        } catch (error: Throwable) {
            // Any failure, including the checks above, removes the partial file before rethrowing.
            temporary.delete()
            throw error
        } finally {
            // Releases the Glide request whether the copy succeeded or failed.
            if (cacheRequest != null) {
                manager.clear(cacheRequest)
            }
        }
    }
}
