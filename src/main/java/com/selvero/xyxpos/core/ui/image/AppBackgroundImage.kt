/*
 * Supplies a page's background as a Compose ImageBitmap. The composable watches the store's
 * selection and returns null until that selection is ready. It then builds a key from the display
 * size, blur radius and sample scale, and returns the cached image or loads one after waiting a
 * frame. Loads run one at a time under a mutex: Glide decodes on IO, a mutable copy is blurred on
 * Default, and the result goes into an access-ordered map capped by an estimated byte size. In
 * inspection mode the store is skipped and the resource is blurred directly.
 */
package com.selvero.xyxpos.core.ui.image

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bumptech.glide.Glide
import com.selvero.xyxpos.core.base.ActivityBackgroundSpec
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.background.AppBackgroundStore
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 读取统一管理的应用背景图片，尚未加载完成时返回 null。
 */
@Composable
fun rememberAppBackgroundImage(
    imageResId: Int,
    sampleSize: Int = 2,
    blurRadius: Dp,
    defaultBlurRadius: Dp = blurRadius,
): ImageBitmap? {
    val context = LocalContext.current
    val activeBackground by AppBackgroundStore.selection.collectAsStateWithLifecycle()
    val inspectMode = LocalInspectionMode.current
    val configuration = LocalConfiguration.current

    // Keyed on context and inspection mode, so the store load restarts only when one of them
    // changes; ensureLoaded runs off the main thread.
    CoreLaunchedEffect(context, inspectMode) {
        withContext(Dispatchers.IO) {
            if (!inspectMode) {
                AppBackgroundStore.ensureLoaded(context.applicationContext)
            }
        }
    }

    if (inspectMode) {
        return if (defaultBlurRadius.value > 0f) {
            rememberGaussianBlurredResourceImage(imageResId, defaultBlurRadius, sampleSize)
        } else {
            rememberResourceImage(imageResId, 1)
        }
    }
    // Until the store has read the selection, null is returned, so the caller shows nothing rather
    // than a background that is about to be replaced.
    if (!activeBackground.ready) {
        return null
    }

    // A chosen file or preset uses blurRadius; only the page's own image uses defaultBlurRadius,
    // which equals blurRadius unless the caller passes another value.
    val currentRadius = if (activeBackground.imagePath != null || activeBackground.preset != null) {
        blurRadius
    } else {
        defaultBlurRadius
    }
    // Including activeBackground and configuration means a new selection or a rotation yields a
    // new key. A preset's resource takes the place of the page's imageResId.
    val key = remember(configuration, activeBackground, context, imageResId, sampleSize, currentRadius) {
        backgroundKey(
            context = context,
            imagePath = activeBackground.imagePath,
            imageResId = activeBackground.preset?.imageResId ?: imageResId,
            sampleSize = sampleSize,
            blurRadius = currentRadius,
        )
    }
    // Seeded from the cache, so an image that is already loaded appears on the first composition;
    // the state is recreated whenever key changes.
    var image by remember(key) { mutableStateOf(cached(key)) }

    CoreLaunchedEffect(key) {
        withContext(Dispatchers.Main.immediate) {
            if (image != null) {
                return@withContext
            }
            // 先等待一帧，再开始加载背景。
            withFrameNanos { }
            try {
                image = loadBackground(context, key)
            } catch (e: CancellationException) {
                // 离开页面或 key 变化会取消旧任务，取消不能当作加载失败处理。
                throw e
            } catch (e: Exception) {
                CoreLogger.e("AppBackground", "背景加载失败 key=$key，恢复页面默认背景", e)
                // The fallback drops the chosen path and uses the page's resource with its default
                // radius; if this load also throws, the exception leaves the effect.
                val fallback = backgroundKey(context, null, imageResId, sampleSize, defaultBlurRadius)
                image = loadBackground(context, fallback)
            }
        }
    }
    return image
}

/**
 * The size is estimated at 4 bytes per pixel. Example: a 540x1200 image takes 2,592,000 bytes, so
 * about 19 of them fit under 50,331,648 bytes.
 */
private const val MAX_CACHE_BYTES = 48L * 1024 * 1024

private val loadMutex = Mutex()
private val cacheLock = Any()
/**
 * With access order true, each lookup in cached moves that entry to the end, so iteration starts
 * at the least recently used image.
 */
private val images = LinkedHashMap<BackgroundImageKey, ImageBitmap>(8, 0.75f, true)

/**
 * 按屏幕尺寸和模糊半径生成背景缓存 key。
 */
fun backgroundKey(
    context: Context,
    imagePath: String?,
    imageResId: Int,
    sampleSize: Int,
    blurRadius: Dp,
): BackgroundImageKey = context.resources.displayMetrics.let { metrics ->
    BackgroundImageKey(
        path = imagePath,
        imageResId = imageResId,
        displayWidth = metrics.widthPixels.coerceAtLeast(1),
        displayHeight = metrics.heightPixels.coerceAtLeast(1),
        blurRadiusPx = blurRadius.value * metrics.density,
        cacheScale = if (blurRadius.value > 0f) sampleSize.coerceAtLeast(1) else 1,
    )
}

fun cached(key: BackgroundImageKey): ImageBitmap? {
    return synchronized(cacheLock) { images[key] }
}

/**
 * 将选中的背景解码、缩放并模糊成 Compose 图片。
 *
 * 加载过程串行执行，避免并发加载时重复解码和模糊大图；解码在 IO 线程执行，模糊在 Default 线程执行。
 */
private suspend fun loadBackground(context: Context, key: BackgroundImageKey): ImageBitmap {
    // The unlocked check skips waiting behind another load. The check inside the lock catches an
    // image that another caller stored while this one waited.
    cached(key)?.let { return it }
    return loadMutex.withLock {
        cached(key)?.let { return it }
        val source: Bitmap = withContext(Dispatchers.IO) {
            decodeBitmap(key, context)
        }
        val image = withContext(Dispatchers.Default) { processBitmap(key, source) }
        synchronized(cacheLock) {
            images[key] = image
            // 按访问顺序淘汰最久未用的图片，直到总像素内存不超过上限，至少保留一张。
            var bytes = images.values.sumOf {
                it.width.toLong() * it.height.toLong() * 4L
            }
            val iterator = images.entries.iterator()
            // The new image was just inserted or touched, so it sits last, and the size check
            // keeps it even if it alone exceeds the cap.
            while (bytes > MAX_CACHE_BYTES && images.size > 1 && iterator.hasNext()) {
                val old = iterator.next()
                bytes -= old.value.width.toLong() * old.value.height.toLong() * 4L
                iterator.remove()
            }
        }
        image
    }
}

/**
 * Decodes the key's image (the chosen file, else the resource) at most at the display size
 * divided by cacheScale; [BackgroundDownsample] never upscales and caps very large images.
 * Blocks, so it runs on IO.
 */
private fun decodeBitmap(key: BackgroundImageKey, context: Context): Bitmap {
    // A chosen file path takes precedence over the resource id.
    val model: Any = key.path?.let { File(it) } ?: key.imageResId
    // get blocks until Glide finishes and throws if decoding fails; that exception reaches the
    // fallback in the composable. Example: a 1080x2400 display with cacheScale 2 requests
    // 540x1200.
    return Glide.with(context.applicationContext)
        .asBitmap()
        .load(model)
        .downsample(BackgroundDownsample.INSTANCE)
        .submit(
            (key.displayWidth / key.cacheScale).coerceAtLeast(1),
            (key.displayHeight / key.cacheScale).coerceAtLeast(1),
        )
        .get()
}

/**
 * Blurs a copy of the decoded image. The image is cacheScale times smaller than the display, so
 * the radius shrinks to match, floored at 1 as for the resource backgrounds; no radius, no blur.
 */
private fun processBitmap(key: BackgroundImageKey, source: Bitmap): ImageBitmap {
    val bitmap = source.copy(Bitmap.Config.ARGB_8888, true)
    if (key.blurRadiusPx > 0f) {
        // Example: 10dp at density 2.75 gives 27.5px, and with cacheScale 2 the blur uses 13.75px
        // on the half-size image.
        applyGaussianBlur(bitmap, maxOf(1f, key.blurRadiusPx / key.cacheScale))
    }
    return bitmap.asImageBitmap()
}

/** Loads the background image of a page's [ActivityBackgroundSpec]; null until it is ready. */
typealias AppBackgroundImageLoader = @Composable (ActivityBackgroundSpec) -> ImageBitmap?

/** The app's background: the chosen image or preset, else the spec's image, blurred as the spec says. */
val appBackgroundImageLoader: AppBackgroundImageLoader = { spec ->
    rememberAppBackgroundImage(
        imageResId = spec.imageResId,
        sampleSize = spec.imageSampleSize,
        blurRadius = spec.blurRadius,
    )
}
