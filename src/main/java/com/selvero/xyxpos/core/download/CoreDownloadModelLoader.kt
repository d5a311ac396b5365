/*
 * Plugs a Glide loader in front of CoreDownloadManager so that every GlideUrl is fetched as an
 * InputStream through it. Loads whose DIRECT_DOWNLOAD option is true use the direct route. Other
 * loads try the default route first and retry once on the direct route when it fails. Each fetcher
 * shares a resource handle and a cancelled flag between the loading thread and the cleanup and
 * cancel calls, guarded by one lock. A result that is opened after cancellation is therefore
 * closed instead of being delivered.
 */
package com.selvero.xyxpos.core.download

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.selvero.xyxpos.core.network.CorePublicResource
import com.selvero.xyxpos.core.ui.image.CorePublicMediaOptions
import java.io.InputStream
import java.util.concurrent.CancellationException

/** 给 Glide 提供统一的下载通道加载器。 */
internal class CoreDownloadModelLoader {
    /** 为 GlideUrl 创建经由下载管理器加载的 ModelLoader。 */
    class ResourceLoaderFactory : ModelLoaderFactory<GlideUrl, InputStream> {
        override fun build(
            multiFactory: MultiModelLoaderFactory,
        ): ModelLoader<GlideUrl, InputStream> = object : ModelLoader<GlideUrl, InputStream> {
            override fun buildLoadData(model: GlideUrl, width: Int, height: Int, options: Options): ModelLoader.LoadData<InputStream>? {
                // Only the string form goes to the download manager, while the GlideUrl itself
                // stays the key of the LoadData.
                val stringUrl = model.toStringUrl()
                // A missing option reads as null, and `== true` turns that into the default route.
                val directDownload = options.get(CorePublicMediaOptions.DIRECT_DOWNLOAD) == true
                return ModelLoader.LoadData(model, ResourceFetcher(stringUrl, directDownload))
            }

            // Every GlideUrl is accepted, so no URL falls through to another loader for this model
            // type.
            override fun handles(model: GlideUrl) = true
        }

        /**
         * The factory holds no state, so there is nothing to release.
         */
        override fun teardown() = Unit
    }

    private class ResourceFetcher(
        private val url: String,
        private val directDownload: Boolean,
    ) : DataFetcher<InputStream> {
        /** 保护 Glide 线程加载结果与取消线程共享的资源句柄。 */
        private val lifecycleLock = Any()
        /**
         * The flag is read outside the lock on the loading thread, and set on the cancelling
         * thread.
         */
        @Volatile
        private var cancelled = false
        /**
         * The handle is written only under lifecycleLock; it is non-null only after delivery and
         * before cleanup.
         */
        private var resource: CorePublicResource? = null

        override fun getDataClass() = InputStream::class.java
        override fun getDataSource() = DataSource.REMOTE

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            if (cancelled) {
                // 已取消的任务不能重新打开下载并写入旧图。
                return
            }
            try {
                val result = if (directDownload) {
                    // 直接下载通道。
                    CoreDownloadManager.open(
                        urlOrPath = url,
                        route = CoreDownloadRoute.DIRECT,
                    )
                } else {
                    try {
                        // 默认通道；失败后走直接下载兜底。
                        CoreDownloadManager.open(
                            urlOrPath = url,
                        )
                    } catch (error: Exception) {
                        // 线程被取消时直接停止加载，不再发起直接下载。
                        if (cancelled || error is CancellationException || Thread.currentThread().isInterrupted) {
                            throw error
                        }
                        w("CoreDownloadModelLoader", "图片主机通道失败，直接下载 url=$url", error)
                        try {
                            CoreDownloadManager.open(
                                urlOrPath = url,
                                route = CoreDownloadRoute.DIRECT,
                            )
                        } catch (fallbackError: Exception) {
                            // Attaching the default-route error keeps both failures in the one
                            // error that is reported.
                            fallbackError.addSuppressed(error)
                            throw fallbackError
                        }
                    }
                }
                // 清理和交付结果使用同一把锁，避免清理后重新挂回已关闭的结果。
                val canDeliver = synchronized(this@ResourceFetcher.lifecycleLock) {
                    if (cancelled) {
                        false
                    } else {
                        resource = result
                        true
                    }
                }
                // A delivered stream stays reachable through resource so that cleanup can close it
                // later. An undelivered stream is closed here, because cleanup has already run and
                // will never see it.
                if (canDeliver) {
                    callback.onDataReady(result.stream)
                } else {
                    closeResource(result)
                }
            } catch (error: Exception) {
                w(
                    tag = "CoreDownloadModelLoader",
                    message = "图片加载失败 url=$url cancelled=$cancelled",
                    error,
                )
                // Once the fetch is cancelled, failures are only logged and are not passed to the
                // callback.
                if (!cancelled) {
                    callback.onLoadFailed(error)
                }
            }
        }

        override fun cleanup() {
            // 释放加载资源，避免连接与流长期堆积。
            val activeResource: CorePublicResource?
            synchronized(this@ResourceFetcher.lifecycleLock) {
                // Setting cancelled here as well makes a load that is still running close its
                // result instead of delivering it.
                cancelled = true
                activeResource = resource
                // Nulling the handle stops a later cleanup or cancel from acting on a stream that
                // is already closed.
                resource = null
            }
            activeResource?.let(::closeResource)
        }

        /** Glide 取消可能跨线程发生，补一次释放避免阻塞中的传输长期占用连接。 */
        override fun cancel() {
            val activeResource: CorePublicResource?
            synchronized(this@ResourceFetcher.lifecycleLock) {
                cancelled = true
                // Cancel leaves the handle set, so a later cleanup still closes the stream. The
                // transport is cancelled outside the lock, so that call never blocks the other
                // lock holders.
                activeResource = resource
            }
            activeResource?.let(::cancelTransport)
        }

        /** 关闭数据流是资源清理的主路径，失败时改为取消传输。 */
        private fun closeResource(activeResource: CorePublicResource) {
            try {
                activeResource.stream.close()
            } catch (error: Exception) {
                w(
                    tag = "CoreDownloadModelLoader",
                    message = "图片流清理失败 url=$url",
                    error = error,
                )
                // If closing the stream throws, cancelling the transport is the fallback way to
                // release the connection.
                cancelTransport(activeResource)
            }
        }

        /** 取消失败只记录日志，不影响调用方继续处理其他图片。 */
        private fun cancelTransport(activeResource: CorePublicResource) {
            try {
                // Errors are caught and not rethrown, so neither cleanup nor cancel can fail
                // because of the transport.
                activeResource.cancel()
            } catch (error: Exception) {
                w(
                    tag = "CoreDownloadModelLoader",
                    message = "图片取消失败 url=$url",
                    error = error,
                )
            }
        }
    }
}
