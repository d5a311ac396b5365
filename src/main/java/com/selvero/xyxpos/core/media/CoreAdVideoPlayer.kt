package com.selvero.xyxpos.core.media

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import com.selvero.xyxpos.core.log.CoreLogger
import java.io.File
import java.util.concurrent.atomic.AtomicLong

/**
 * The video surface of the ad banner. The media player lives on its own [worker] thread; the
 * banner posts requests there and gets the callbacks of the current [request] back on the main
 * thread. A request whose version is no longer [version] is ignored.
 */
internal class CoreAdVideoPlayer(context: Context) : FrameLayout(context) {

    /** One video to play: [url] (address or file path), looped or once, fitted or cropped. */
    class Request(
        val version: Long,
        val url: String,
        val looping: Boolean,
        val fitCenter: Boolean,
        val onPrepared: () -> Unit,
        val onCompleted: () -> Unit,
        val onError: () -> Unit,
    ) {
        override fun toString(): String = "Request(version=$version, url=$url, looping=$looping, fitCenter=$fitCenter)"
    }

    private val workerThread = HandlerThread("CoreAdVideoPlayer").apply { start() }
    val worker = Handler(workerThread.looper)
    private val mainHandler = Handler(Looper.getMainLooper())

    val texture = TextureView(context)
    val version = AtomicLong()

    @Volatile
    var request: Request? = null

    /** Playback position in milliseconds, read on the worker while playing. */
    @Volatile
    var position = 0L

    @Volatile
    var paused = false

    @Volatile
    var videoWidth = 0f

    @Volatile
    var videoHeight = 0

    @Volatile
    var released = false

    /** Touched on the worker thread only. */
    private var mediaPlayer: MediaPlayer? = null
    private var surface: Surface? = null

    private val positionTicker = object : Runnable {
        override fun run() {
            val player = mediaPlayer ?: return
            try {
                if (player.isPlaying) position = player.currentPosition.toLong()
            } catch (e: IllegalStateException) {
                return
            }
            worker.postDelayed(this, 80L)
        }
    }

    init {
        addView(texture, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        texture.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
                // A request made before the surface existed is prepared now.
                val pending = request ?: return
                worker.post { prepareOnWorker(pending, surfaceTexture) }
            }

            override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
                request?.let(::applyScale)
            }

            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean = true

            override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) = Unit
        }
    }

    /** Starts [request] on [surfaceTexture]; any earlier player is dropped first. Worker thread. */
    fun prepareOnWorker(request: Request, surfaceTexture: SurfaceTexture) {
        if (released || request.version != version.get()) return
        releasePlayerOnWorker()
        val player = MediaPlayer()
        mediaPlayer = player
        val playerSurface = Surface(surfaceTexture)
        surface = playerSurface
        try {
            player.setSurface(playerSurface)
            player.isLooping = request.looping
            player.setOnPreparedListener { prepared ->
                if (request.version != version.get()) return@setOnPreparedListener
                videoWidth = prepared.videoWidth.toFloat()
                videoHeight = prepared.videoHeight
                if (!paused) {
                    prepared.start()
                    worker.post(positionTicker)
                }
                mainHandler.post {
                    if (request.version == version.get()) {
                        applyScale(request)
                        request.onPrepared()
                    }
                }
            }
            player.setOnCompletionListener {
                mainHandler.post { if (request.version == version.get()) request.onCompleted() }
            }
            player.setOnErrorListener { _, what, extra ->
                CoreLogger.w("CoreAdVideoPlayer", "video error what=$what extra=$extra request=$request")
                mainHandler.post { if (request.version == version.get()) request.onError() }
                true
            }
            val url = request.url
            if (url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true) ||
                url.startsWith("content://", ignoreCase = true)
            ) {
                player.setDataSource(context, Uri.parse(url))
            } else {
                player.setDataSource(File(url.removePrefix("file://")).absolutePath)
            }
            player.prepareAsync()
        } catch (e: Exception) {
            CoreLogger.e("CoreAdVideoPlayer", "video prepare failed request=$request", e)
            mainHandler.post { if (request.version == version.get()) request.onError() }
        }
    }

    /** Runs [action] on the current player when [version] is still current. Worker thread. */
    fun runPlayerAction(version: Long, name: String, action: (MediaPlayer) -> Unit) {
        if (version != this.version.get()) return
        val player = mediaPlayer ?: return
        try {
            action(player)
            if (name == "resume") worker.post(positionTicker)
        } catch (e: IllegalStateException) {
            CoreLogger.w("CoreAdVideoPlayer", "video action failed action=$name request=$request")
        }
    }

    /** Drops the player and ends the worker thread. Worker thread. */
    fun releaseOnWorker() {
        releasePlayerOnWorker()
        workerThread.quitSafely()
    }

    private fun releasePlayerOnWorker() {
        worker.removeCallbacks(positionTicker)
        mediaPlayer?.let { player ->
            try {
                player.reset()
            } catch (e: IllegalStateException) {
                // A player in an error state is released all the same.
            }
            player.release()
        }
        mediaPlayer = null
        surface?.release()
        surface = null
    }

    /** Fits the video into the view or crops it to fill the view, keeping its aspect ratio. */
    private fun applyScale(request: Request) {
        val viewWidth = texture.width.toFloat()
        val viewHeight = texture.height.toFloat()
        val width = videoWidth
        val height = videoHeight.toFloat()
        if (viewWidth <= 0f || viewHeight <= 0f || width <= 0f || height <= 0f) return
        val videoAspect = width / height
        val viewAspect = viewWidth / viewHeight
        var scaleX = 1f
        var scaleY = 1f
        if (request.fitCenter == videoAspect > viewAspect) {
            scaleY = viewAspect / videoAspect
        } else {
            scaleX = videoAspect / viewAspect
        }
        texture.setTransform(Matrix().apply { setScale(scaleX, scaleY, viewWidth / 2f, viewHeight / 2f) })
    }
}
