/*
 * Cycles through banner items full-screen, drawing images with Glide and videos on a lazily
 * created CoreAdVideoPlayer, with a cover image layered above the video. setData picks a start
 * index and posts dispatchCurrentWhenReady, which waits for layout and then calls showImage or
 * showVideo. Image load results, video completion, video errors and the render check all end in
 * scheduleNext or handleVideoFailure, which dispatch the next or the same item again. A playToken
 * that grows on every dispatch, data reset, stop and release lets stale callbacks and posted
 * runnables detect that they no longer match. The paused and released flags gate all scheduling,
 * and the last shown bitmap carries over as the backdrop for whatever comes next.
 */
package com.selvero.xyxpos.core.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.image.CorePublicMediaOptions

internal class CoreSelfBanner @JvmOverloads constructor(context: Context) : FrameLayout(context, null) {

    /**
     * Runs every delayed task: retries, advances and render checks; cancelPendingTasks removes
     * them again by the stored references.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val imageView = ImageView(context).apply {
        setBackgroundColor(Color.BLACK)
        scaleType = ImageView.ScaleType.CENTER_CROP
    }
    /**
     * Hosts the video player view. showVideo is the only place that makes it visible; showImage,
     * releaseVideoPlayer and clearViews hide it again.
     */
    private val playerContainer = FrameLayout(context).apply {
        setBackgroundColor(Color.BLACK)
        visibility = INVISIBLE
    }
    /**
     * Topmost layer while a video starts. It shows the last bitmap, or else the fallback resource
     * and preview image. It is GONE for images and after clearViews.
     */
    private val transitionCover = ImageView(context).apply {
        setBackgroundColor(Color.BLACK)
        scaleType = ImageView.ScaleType.CENTER_CROP
        visibility = GONE
    }

    /**
     * One banner entry: an image or a video at [url] (a [resId] image resource instead when set),
     * shown for [durationMillis] or [durationSeconds]; [previewUrl] covers the gap before a video
     * starts; [fallbackResId] shows when the image can't be loaded.
     */
    data class BannerItem(
        val key: String,
        val url: String,
        val previewUrl: String?,
        val isVideo: Boolean,
        val durationSeconds: Int,
        val durationMillis: Long? = null,
        val resId: Int = 0,
        val fallbackResId: Int = 0,
        val fitCenter: Boolean = false,
    )

    /**
     * Created in showVideo on first use and reused by later videos until releaseVideoPlayer drops
     * it.
     */
    private var player: CoreAdVideoPlayer? = null

    private var items: List<BannerItem> = emptyList()
    /**
     * Index of the item being shown; dispatchCurrentWhenReady clamps it into range before use.
     */
    private var currentIndex = 0
    /**
     * Generation counter. Callbacks capture it and do nothing once it has moved on.
     */
    private var playToken = 0
    private var paused = false
    private var released = false

    /**
     * Set by the player callbacks even while paused, so resume can advance or run the failure path
     * for events it missed.
     */
    private var videoCompleted = false
    private var videoFailed = false
    /**
     * Only used to report elapsed time in the video logs.
     */
    private var videoStartedAtMillis = 0L
    /**
     * Startup deadline for the current video. It is cleared once the playback position moves past
     * zero, and it is dropped when the player is released.
     */
    private var videoStartupTimeout: CoreVideoStartupTimeout? = null

    /**
     * Failure counts keyed by url. Only a full reset in setData clears them, so a url keeps its
     * count when the list loops back to it.
     */
    private val videoFailureCountByUrl = LinkedHashMap<String, Int>()
    private val videoPlaybackWatchdog = CoreAdHttpDataSource()

    /**
     * Last frame or image shown. It backs the image view and the cover so a new item does not
     * start on a black frame.
     */
    private var lastDisplayedBitmap: Bitmap? = null

    private var advanceRunnable: Runnable? = null
    private var renderCheckRunnable: RenderCheckRunnable? = null
    private var readyRunnable: Runnable? = null

    /**
     * Children are stacked in add order: the image at the bottom, the video container above it,
     * and the cover on top.
     */
    init {
        setBackgroundColor(Color.BLACK)
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(playerContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(transitionCover, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * stop() on detach leaves paused set, so reattaching resumes. A released banner stays dark
     * until setData.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (paused && !released) {
            resume()
        }
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }

    /**
     * Example: the old list is [A,B,C] with B at index 1, and the new list is [B,C]. The key B is
     * found at 0 and the item is equal, so only the list and index change. If the new list is
     * [A,C], B is missing, the index is clamped to 1 and lands on C, which differs from B, so
     * playback is fully reset.
     */
    fun setData(newItems: List<BannerItem>) {
        // A released banner skips this shortcut so that setData can bring it back even with
        // identical items.
        if (!released && items == newItems) return
        val wasPaused = paused
        // Copies the caller's list, so later changes to it don't affect the banner.
        val stableItems = newItems.toList()
        val previousItems = items
        val keyOf = BannerItem::key
        val updateDecision = if (stableItems.isEmpty()) {
            `CoreSelfBannerPlaybackPolicy$DataUpdateDecision`(0, false)
        } else {
            val previousItem = previousItems.getOrNull(currentIndex)
            val previousKey = previousItem?.let(keyOf)
            // Follow the previously shown item by key, otherwise clamp the old index into the new list
            val resolvedIndex = if (previousKey != null) {
                stableItems.indexOfFirst { keyOf(it) == previousKey }.takeIf { it >= 0 }
                    ?: currentIndex.coerceAtMost(stableItems.lastIndex)
            } else {
                // With no item at the old index, as on the first load, playback starts from the
                // first item.
                0
            }
            `CoreSelfBannerPlaybackPolicy$DataUpdateDecision`(
                resolvedIndex,
                previousItem != null && previousItem == stableItems[resolvedIndex],
            )
        }
        // Playback continues untouched when the same item stays current, even if its position in
        // the list changed.
        if (!released && updateDecision.preserveCurrentPlayback) {
            items = stableItems
            currentIndex = updateDecision.currentIndex
            return
        }
        // Full reset: pending tasks are cancelled, older callbacks are invalidated, the player is
        // dropped and the failure counts are cleared.
        cancelPendingTasks()
        playToken++
        releaseVideoPlayer()
        items = stableItems
        currentIndex = updateDecision.currentIndex
        videoFailureCountByUrl.clear()
        videoCompleted = false
        videoFailed = false
        released = false
        // Keeps the pause state from before the call. After release() this is still true, so
        // nothing plays until resume() or a reattach.
        paused = wasPaused
        if (items.isEmpty()) {
            clearViews()
            return
        }
        // Posting defers the first dispatch until after the current main-thread work, which gives
        // layout a chance to run.
        post {
            dispatchCurrentWhenReady(0)
        }
    }

    /**
     * pausedAtMillis is only stamped the first time, so resume can shift the deadline by the whole
     * pause. Pending advances and checks are dropped; resume recreates what it needs.
     */
    fun pause() {
        if (!paused && !released) {
            paused = true
            videoStartupTimeout?.let {
                val now = SystemClock.uptimeMillis()
                if (it.pausedAtMillis == null) {
                    it.pausedAtMillis = now
                }
            }
            cancelPendingTasks()
            player?.let { currentPlayer ->
                currentPlayer.paused = true
                val version = currentPlayer.version.get()
                currentPlayer.worker.post { currentPlayer.runPlayerAction(version, "pause") { it.pause() } }
            }
        }
    }

    /**
     * Checks run in order. A video that finished while paused advances at once. One that failed
     * goes through the failure path. A live player is restarted. Anything else, such as an image
     * whose advance was cancelled, is dispatched again from scratch.
     */
    fun resume() {
        if (!released && paused && items.isNotEmpty()) {
            paused = false
            val item = items.getOrNull(currentIndex)
            val currentPlayer = player
            if (item?.isVideo == true && videoCompleted) {
                scheduleNext(0L)
                return
            }
            if (item?.isVideo == true && videoFailed) {
                handleVideoFailure(item, playToken)
                return
            }
            if (item?.isVideo == true && currentPlayer != null) {
                // Resets the same two fields that showVideo resets before a new video.
                videoPlaybackWatchdog.uri = null
                videoPlaybackWatchdog.source = null
                val timeout = videoStartupTimeout
                if (timeout != null) {
                    val now = SystemClock.uptimeMillis()
                    val pausedAt = timeout.pausedAtMillis as Long?
                    if (pausedAt != null) {
                        // The startup deadline does not run while paused
                        timeout.deadlineMillis += (now - pausedAt).coerceAtLeast(0L)
                        timeout.pausedAtMillis = null
                    }
                }
                currentPlayer.paused = false
                val version = currentPlayer.version.get()
                currentPlayer.worker.post { currentPlayer.runPlayerAction(version, "resume") { it.start() } }
                val token = playToken
                renderCheckRunnable?.let(mainHandler::removeCallbacks)
                val checkRunnable = RenderCheckRunnable(token, currentPlayer)
                // The render check restarts because pause cancelled the previous one.
                mainHandler.postDelayed(checkRunnable, 80L)
                renderCheckRunnable = checkRunnable
                return
            }
            dispatchCurrentWhenReady(0)
        }
    }

    /**
     * Unlike release(), the items are kept and paused stays set, so resume() or a reattach can
     * continue.
     */
    fun stop() {
        if (released) return
        pause()
        playToken++
        releaseVideoPlayer()
    }

    /**
     * Clears both Glide targets and the views; only setData makes the banner usable again.
     */
    fun release() {
        if (released) return
        released = true
        paused = true
        playToken++
        cancelPendingTasks()
        releaseVideoPlayer()
        val appContext = imageView.context.applicationContext
        Glide.with(appContext).clear(imageView)
        Glide.with(transitionCover.context.applicationContext).clear(transitionCover)
        clearViews()
    }

    /**
     * Dispatch runs once the view is attached, has a window token and has a nonzero size. After 12
     * retries spaced 80 ms apart (about 960 ms), it shows the item anyway.
     */
    private fun dispatchCurrentWhenReady(retryCount: Int) {
        if (released || paused || items.isEmpty()) {
            return
        }
        // Wait for a laid-out, attached view; after 12 retries play anyway
        if ((!isAttachedToWindow || windowToken == null || width <= 0 || height <= 0) && retryCount < 12) {
            val token = playToken
            val retryRunnable = Runnable {
                if (token != playToken) return@Runnable
                dispatchCurrentWhenReady(retryCount + 1)
            }
            mainHandler.postDelayed(retryRunnable, 80L)
            // Stored so cancelPendingTasks can remove a pending retry.
            readyRunnable = retryRunnable
            return
        }
        if (released || paused || items.isEmpty()) {
            return
        }
        cancelPendingTasks()
        // Clamping guards against an index left out of range by a shorter list.
        val item = items[currentIndex.coerceIn(0, items.lastIndex)]
        // A fresh token makes every callback from the previous item stale.
        val token = ++playToken
        if (item.isVideo) {
            showVideo(item, token)
        } else {
            showImage(item, token)
        }
    }

    /**
     * Resets the completion and error flags for the new attempt. A blank url counts as a failure
     * and uses up that url's retry.
     */
    private fun showVideo(item: BannerItem, token: Int) {
        videoCompleted = false
        videoFailed = false
        videoPlaybackWatchdog.uri = null
        videoPlaybackWatchdog.source = null
        if (item.url.isBlank()) {
            handleVideoFailure(item, token)
            return
        }
        showTransitionCover(item, token)
        imageView.visibility = VISIBLE
        playerContainer.visibility = VISIBLE
        // An existing player is reused; a new one is added to the container only when none is
        // held.
        val videoPlayer = player ?: CoreAdVideoPlayer(context).also {
            player = it
            playerContainer.removeAllViews()
            playerContainer.addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        videoPlayer.visibility = VISIBLE
        val now = SystemClock.uptimeMillis()
        videoStartedAtMillis = now
        // Before prepare there is a 120000 ms deadline; onPrepared narrows it.
        videoStartupTimeout = CoreVideoStartupTimeout().apply {
            deadlineMillis = now + 120000L
        }
        logVideoStage("prepare_start", item, token)
        val url = item.url
        val onPrepared: () -> Unit = {
            if (token == playToken && !released && player === videoPlayer) {
                videoStartupTimeout?.let { timeout ->
                    val preparedAt = SystemClock.uptimeMillis()
                    if (!timeout.prepared) {
                        timeout.prepared = true
                        // After prepare, the first frame must arrive within 8000 ms. If paused at
                        // that moment, the window counts from the pause time, and resume adds the
                        // paused span to it.
                        timeout.deadlineMillis = ((timeout.pausedAtMillis as Long?) ?: preparedAt) + 8000L
                    }
                }
                logVideoStage("prepared", item, token)
            }
        }
        val onCompleted: () -> Unit = {
            if (token == playToken && !released && player === videoPlayer) {
                videoCompleted = true
                cancelPendingTasks()
                logVideoStage("completed", item, token)
                // While paused only the flag is set; resume sees videoCompleted and advances.
                if (!paused) {
                    // Keep the last video frame as the cover for the next item
                    val texture = videoPlayer.texture
                    val frame = try {
                        // Grabs the texture's current frame as the backdrop for the next item; a
                        // read error just leaves the old bitmap.
                        if (texture.isAvailable) texture.bitmap else null
                    } catch (e: RuntimeException) {
                        CoreLogger.e(
                            "CoreAdVideoPlayer",
                            "\u5e7f\u544a\u8fc7\u6e21\u5e27\u8bfb\u53d6\u5931\u8d25 request=" + videoPlayer.request,
                            e,
                        )
                        null
                    }
                    if (frame != null) {
                        lastDisplayedBitmap = frame
                    }
                    scheduleNext(0L)
                }
            }
        }
        val onError: () -> Unit = {
            if (token == playToken && !released && player === videoPlayer) {
                videoFailed = true
                logVideoStage("player_error", item, token)
                // While paused only videoFailed is set; resume calls handleVideoFailure.
                if (!paused) {
                    handleVideoFailure(item, token)
                }
            }
        }
        // Throws IllegalStateException if a released player is reused; releaseVideoPlayer nulls
        // the reference to prevent that.
        check(!videoPlayer.released)
        videoPlayer.position = 0L
        videoPlayer.paused = false
        videoPlayer.videoWidth = 0f
        videoPlayer.videoHeight = 0
        // Each request gets a new version number on the player.
        val requestVersion = videoPlayer.version.incrementAndGet()
        val request = CoreAdVideoPlayer.Request(
            requestVersion,
            url,
            false,
            item.fitCenter,
            onPrepared,
            onCompleted,
            onError,
        )
        videoPlayer.request = request
        // Prepare is posted only if the surface is already available. Otherwise the request is
        // just stored on the player.
        val surfaceTexture = videoPlayer.texture.surfaceTexture?.takeIf { videoPlayer.texture.isAvailable }
        if (surfaceTexture != null) {
            videoPlayer.worker.post { videoPlayer.prepareOnWorker(request, surfaceTexture) }
        }
        renderCheckRunnable?.let(mainHandler::removeCallbacks)
        // Starts polling every 80 ms for the first rendered position.
        val checkRunnable = RenderCheckRunnable(token, videoPlayer)
        mainHandler.postDelayed(checkRunnable, 80L)
        renderCheckRunnable = checkRunnable
    }

    /**
     * Any held video player is paused but kept, so a later video can reuse it.
     */
    private fun showImage(item: BannerItem, token: Int) {
        player?.let { currentPlayer ->
            currentPlayer.paused = true
            val version = currentPlayer.version.get()
            currentPlayer.worker.post { currentPlayer.runPlayerAction(version, "pause") { it.pause() } }
        }
        Glide.with(imageView).clear(imageView)
        logImageStage("image_start", item, token)
        val fallbackResId = item.fallbackResId
        val url = item.url
        playerContainer.visibility = INVISIBLE
        imageView.visibility = VISIBLE
        imageView.scaleType = if (item.fitCenter) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
        Glide.with(transitionCover).clear(transitionCover)
        transitionCover.visibility = GONE
        // The previous bitmap, or else the fallback, fills the view while the new image loads.
        val previousBitmap = lastDisplayedBitmap
        if (previousBitmap != null) {
            imageView.setImageBitmap(previousBitmap)
        } else if (item.fallbackResId != 0) {
            imageView.setImageResource(item.fallbackResId)
        }
        // A resource id takes priority over the url. A blank url with no resource id skips loading
        // and stays on screen for at least 3000 ms.
        val model: Any = if (item.resId != 0) {
            item.resId
        } else if (url.isBlank()) {
            scheduleNext(displayDurationMillis(item).coerceAtLeast(3000L))
            return
        } else {
            url
        }
        var options = RequestOptions()
            .set(CorePublicMediaOptions.DIRECT_DOWNLOAD, true)
            .format(DecodeFormat.PREFER_ARGB_8888)
        // Decodes at the view size once the view is laid out.
        if (width > 0 && height > 0) {
            options = options.override(width, height)
        }
        if (fallbackResId != 0) {
            options = options.placeholder(fallbackResId).error(fallbackResId)
        }
        Glide.with(imageView).asBitmap().load(model).apply(options)
            .listener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>,
                    isFirstResource: Boolean,
                ): Boolean {
                    // The previous bitmap or fallback stays on screen, and the banner advances
                    // after at least 3000 ms. Returning true means Glide does not apply the error
                    // drawable itself.
                    if (isActiveToken(token)) {
                        CoreLogger.e("CoreSelfBanner", "stage=image_failed token=$token key=${item.key} url=${item.url}", e)
                        val shownBitmap = lastDisplayedBitmap
                        if (shownBitmap != null) {
                            imageView.setImageBitmap(shownBitmap)
                        } else if (item.fallbackResId != 0) {
                            imageView.setImageResource(item.fallbackResId)
                        }
                        scheduleNext(displayDurationMillis(item).coerceAtLeast(3000L))
                    }
                    return true
                }

                override fun onResourceReady(
                    resource: Bitmap,
                    model: Any,
                    target: Target<Bitmap>,
                    dataSource: DataSource,
                    isFirstResource: Boolean,
                ): Boolean {
                    if (isActiveToken(token)) {
                        logImageStage("image_ready", item, token)
                        // Keeps an immutable copy, so the cached frame does not depend on the
                        // bitmap Glide may reuse after the request is cleared.
                        lastDisplayedBitmap = resource.copy(resource.config ?: Bitmap.Config.ARGB_8888, false)
                        scheduleNext(displayDurationMillis(item))
                    }
                    // When stale, returning true keeps Glide from placing the bitmap into the
                    // view.
                    return !isActiveToken(token)
                }
            })
            .into(imageView)
    }

    /**
     * The last shown bitmap takes priority. Otherwise the fallback resource or an empty cover
     * shows until the optional preview image loads.
     */
    private fun showTransitionCover(item: BannerItem, token: Int) {
        Glide.with(transitionCover).clear(transitionCover)
        val previewUrl = item.previewUrl
        val fallbackResId = item.fallbackResId
        transitionCover.scaleType = if (item.fitCenter) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
        val previousBitmap = lastDisplayedBitmap
        if (previousBitmap != null) {
            transitionCover.setImageBitmap(previousBitmap)
            transitionCover.visibility = VISIBLE
            return
        }
        if (fallbackResId != 0) {
            transitionCover.setImageResource(fallbackResId)
        } else {
            transitionCover.setImageDrawable(null)
        }
        transitionCover.visibility = VISIBLE
        if (previewUrl.isNullOrBlank()) return
        val options = RequestOptions().set(CorePublicMediaOptions.DIRECT_DOWNLOAD, true)
        Glide.with(transitionCover).asBitmap().load(previewUrl)
            .apply(if (fallbackResId != 0) options.placeholder(fallbackResId).error(fallbackResId) else options)
            .listener(object : RequestListener<Bitmap> {
                // A failed preview is ignored and leaves the fallback in place.
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>,
                    isFirstResource: Boolean,
                ): Boolean = true

                override fun onResourceReady(
                    resource: Bitmap,
                    model: Any,
                    target: Target<Bitmap>,
                    dataSource: DataSource,
                    isFirstResource: Boolean,
                ): Boolean = !isActiveToken(token)
            })
            .into(transitionCover)
    }

    /**
     * Clears all three pending task kinds; it is called before each new dispatch and on pause.
     */
    private fun cancelPendingTasks() {
        advanceRunnable?.let(mainHandler::removeCallbacks)
        renderCheckRunnable?.let(mainHandler::removeCallbacks)
        readyRunnable?.let(mainHandler::removeCallbacks)
        advanceRunnable = null
        renderCheckRunnable = null
        readyRunnable = null
    }

    /**
     * Only one advance is pending at a time. Example: with 3 items at index 2, the next index is 3
     * % 3 = 0. With a single item the index stays the same and the item is shown again.
     */
    private fun scheduleNext(delayMillis: Long) {
        if (released || paused || items.isEmpty()) return
        advanceRunnable?.let(mainHandler::removeCallbacks)
        val runnable = Runnable {
            if (released || paused || items.isEmpty()) return@Runnable
            currentIndex = if (items.size == 1) currentIndex else (currentIndex + 1) % items.size
            dispatchCurrentWhenReady(0)
        }
        mainHandler.postDelayed(runnable, delayMillis.coerceAtLeast(0L))
        advanceRunnable = runnable
    }

    // Positive millis first, then positive seconds, else 3 seconds
    private fun displayDurationMillis(item: BannerItem): Long =
        item.durationMillis?.takeIf { it > 0L }
            ?: item.durationSeconds.takeIf { it > 0 }?.let { it * 1000L }
            ?: 3000L

    /**
     * The cover is put back, and the player is released so a retry starts with a new one.
     */
    private fun handleVideoFailure(item: BannerItem, token: Int) {
        if (!isActiveToken(token)) return
        cancelPendingTasks()
        releaseVideoPlayer()
        showTransitionCover(item, token)
        // Example: the first failure finds 0, stores 1 and replays at once. The next failure finds
        // 1 and advances after max(duration, 3000) ms.
        val failures = videoFailureCountByUrl[item.url] ?: 0
        // One retry per url, then move on after the item's display duration
        if (failures < 1) {
            videoFailureCountByUrl[item.url] = failures + 1
            dispatchCurrentWhenReady(0)
        } else {
            scheduleNext(displayDurationMillis(item).coerceAtLeast(3000L))
        }
    }

    /**
     * On the main thread, the player is marked released, its version is bumped and its request is
     * dropped before the worker release is posted. Removing it from the container and nulling the
     * field makes the next video create a new player.
     */
    private fun releaseVideoPlayer() {
        videoStartupTimeout = null
        player?.let { currentPlayer ->
            if (!currentPlayer.released) {
                currentPlayer.released = true
                currentPlayer.version.incrementAndGet()
                currentPlayer.request = null
                currentPlayer.worker.post { currentPlayer.releaseOnWorker() }
            }
            playerContainer.removeView(currentPlayer)
        }
        player = null
        playerContainer.visibility = INVISIBLE
    }

    /**
     * A token is active only while it is current and the banner is neither released nor paused.
     */
    private fun isActiveToken(token: Int): Boolean = token == playToken && !released && !paused

    /**
     * Also drops lastDisplayedBitmap, so the next item starts with no carried-over frame.
     */
    private fun clearViews() {
        imageView.setImageDrawable(null)
        imageView.visibility = VISIBLE
        transitionCover.setImageDrawable(null)
        transitionCover.visibility = GONE
        playerContainer.visibility = INVISIBLE
        lastDisplayedBitmap = null
    }

    private fun logImageStage(stage: String, item: BannerItem, token: Int) {
        CoreLogger.i(
            "CoreSelfBanner",
            "stage=$stage token=$token index=$currentIndex count=${items.size} key=${item.key} url=${item.url}" +
                " durationMillis=${item.durationMillis} durationSeconds=${item.durationSeconds}",
        )
    }

    private fun logVideoStage(stage: String, item: BannerItem, token: Int) {
        // Position and frame timestamp are logged as null when no player or surface exists.
        val elapsedMillis = SystemClock.uptimeMillis() - videoStartedAtMillis
        val positionMillis = player?.position
        val frameTimestampNanos = player?.texture?.let { texture ->
            texture.surfaceTexture?.takeIf { texture.isAvailable }?.timestamp
        }
        val failures = videoFailureCountByUrl[item.url] ?: 0
        CoreLogger.i(
            "CoreSelfBanner",
            "stage=$stage token=$token elapsedMs=$elapsedMillis key=${item.key} url=${item.url}" +
                " positionMs=$positionMillis frameTimestampNanos=$frameTimestampNanos paused=$paused failures=$failures",
        )
    }

    /**
     * Polls every 80 ms until the video reports a position above zero, which clears the deadline.
     * Once the deadline passes, it marks the video failed. It stops silently when its token is
     * stale or the player has been replaced.
     */
    private inner class RenderCheckRunnable(
        private val token: Int,
        private val player: CoreAdVideoPlayer,
    ) : Runnable {

        override fun run() {
            if (!isActiveToken(token) || this@CoreSelfBanner.player !== player) {
                return
            }
            val item = items.getOrNull(currentIndex) ?: return
            if (player.position > 0L) {
                videoStartupTimeout = null
                return
            }
            val timeout = videoStartupTimeout
            // With no deadline set, polling simply continues.
            if (timeout != null && SystemClock.uptimeMillis() >= timeout.deadlineMillis) {
                videoFailed = true
                handleVideoFailure(item, token)
                return
            }
            renderCheckRunnable?.let(mainHandler::removeCallbacks)
            val next = RenderCheckRunnable(token, player)
            mainHandler.postDelayed(next, 80L)
            renderCheckRunnable = next
        }
    }
}
