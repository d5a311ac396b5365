/*
 * Decodes drawable resources into ImageBitmaps, plain or Gaussian-blurred, and hands them to
 * Compose through produceState. Each composable builds a cache key and returns a cached bitmap at
 * once if one exists; otherwise it runs the matching loader. The key holds resource id, sample
 * size, density and night-mode bits, plus the rounded radius for blurred images. Each loader
 * checks its LRU cache, takes a mutex so only one decode per cache runs at a time, checks the
 * cache again, decodes off the main thread and stores the result.
 */
package com.selvero.xyxpos.core.ui.image

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

private const val MAX_CACHED_ENTRIES = 8
private const val MAX_CACHED_RESOURCE_ENTRIES = 4
/**
 * Guards blurCache for reads too, since in access order a get reorders the map.
 */
private val blurCacheLock = Any()
/**
 * Serialises blurred decodes so two callers missing the same key do not both decode it.
 */
private val blurLoadMutex = Mutex()
private val blurCache = LruCacheMap<BlurCacheKey, ImageBitmap>(
    initialCapacity = 0,
    loadFactor = 0.75f,
    accessOrder = true,
    maxEntries = MAX_CACHED_ENTRIES
)
private val resourceImageCacheLock = Any()
private val resourceImageLoadMutex = Mutex()
private val resourceImageCache = LruCacheMap<ResourceImageCacheKey, ImageBitmap>(
    initialCapacity = 0,
    loadFactor = 0.75f,
    accessOrder = true,
    maxEntries = MAX_CACHED_RESOURCE_ENTRIES
)

/**
 * Returns null until the blurred bitmap is ready, and stays null if decoding fails.
 */
@Composable
fun rememberGaussianBlurredResourceImage(
    @DrawableRes imageResId: Int,
    blurRadius: Dp,
    maxSampleSize: Int
): ImageBitmap? {
    val context = LocalContext.current
    val resources = context.resources
    val density = LocalDensity.current
    val sampleSize = maxSampleSize.coerceAtLeast(1)
    // The radius is divided by the sample size because the bitmap is decoded smaller: 24 px at
    // sample 4 gives 6 px, floored at 1.
    val blurRadiusPx = max(1f, with(density) { blurRadius.toPx() } / sampleSize)
    // The radius is stored as tenths, so 6.04 px and 6.0 px share key 60; a change in density or
    // night mode yields a new key and a fresh image.
    val cacheKey = BlurCacheKey(
        imageResId,
        (blurRadiusPx * 10f).roundToInt(),
        sampleSize,
        resources.displayMetrics.densityDpi,
        resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK
    )
    // Read during composition so a cached image shows on the first frame without waiting for the
    // coroutine.
    val cachedBitmap = synchronized(blurCacheLock) { blurCache[cacheKey] }

    return produceState<ImageBitmap?>(
        initialValue = cachedBitmap,
        key1 = cacheKey
    ) {
        // produceState restarts this block whenever cacheKey changes.
        if (cachedBitmap != null) {
            value = cachedBitmap
            return@produceState
        }
        // Wait one frame so the first composition is not held up by decoding.
        withFrameNanos { }
        value = loadBlurredResourceImage(resources, cacheKey, blurRadiusPx)
    }.value
}

/**
 * Same flow as the blurred variant, without the blur or the one-frame wait.
 */
@Composable
fun rememberResourceImage(
    @DrawableRes imageResId: Int,
    maxSampleSize: Int
): ImageBitmap? {
    val context = LocalContext.current
    val resources = context.resources
    val sampleSize = maxSampleSize.coerceAtLeast(1)
    val cacheKey = ResourceImageCacheKey(
        imageResId,
        sampleSize,
        resources.displayMetrics.densityDpi,
        resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK
    )
    val cachedBitmap = synchronized(resourceImageCacheLock) { resourceImageCache[cacheKey] }

    return produceState<ImageBitmap?>(
        initialValue = cachedBitmap,
        key1 = cacheKey
    ) {
        if (cachedBitmap != null) {
            value = cachedBitmap
            return@produceState
        }
        value = loadResourceImage(resources, cacheKey)
    }.value
}

private suspend fun loadBlurredResourceImage(
    resources: Resources,
    cacheKey: BlurCacheKey,
    blurRadiusPx: Float
): ImageBitmap? {
    // Fast path that skips the mutex when the bitmap is already cached.
    synchronized(blurCacheLock) { blurCache[cacheKey] }?.let { return it }

    return blurLoadMutex.withLock {
        // Checked again after locking, because another caller may have loaded this key while this
        // one waited.
        synchronized(blurCacheLock) { blurCache[cacheKey] }?.let { return@withLock it }

        // Runs on Default because the blur is CPU-bound work.
        withContext(Dispatchers.Default) {
            val bitmap = BitmapFactory.decodeResource(
                resources,
                cacheKey.imageResId,
                BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                    inSampleSize = cacheKey.sampleSize.coerceAtLeast(1)
                    // inScaled false keeps the bitmap from being density-scaled, so only
                    // inSampleSize shrinks it.
                    inScaled = false
                }
            ) ?: return@withContext null

            val mutableBitmap = if (bitmap.isMutable) {
                bitmap
            } else {
                // applyGaussianBlur writes with setPixels, which needs a mutable bitmap.
                bitmap.copy(Bitmap.Config.ARGB_8888, true)
            }
            applyGaussianBlur(mutableBitmap, blurRadiusPx)

            mutableBitmap.asImageBitmap()
        }?.also { loadedBitmap ->
            synchronized(blurCacheLock) {
                // This insert may evict the least recently used of the 8 entries.
                blurCache[cacheKey] = loadedBitmap
            }
        }
    }
}

internal suspend fun loadResourceImage(
    resources: Resources,
    cacheKey: ResourceImageCacheKey
): ImageBitmap? {
    synchronized(resourceImageCacheLock) { resourceImageCache[cacheKey] }?.let { return it }

    return resourceImageLoadMutex.withLock {
        // Same double check as the blurred loader, against resourceImageCache.
        synchronized(resourceImageCacheLock) { resourceImageCache[cacheKey] }?.let { return@withLock it }

        withContext(Dispatchers.IO) {
            BitmapFactory.decodeResource(
                resources,
                cacheKey.imageResId,
                BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                    inSampleSize = cacheKey.sampleSize.coerceAtLeast(1)
                    inScaled = false
                }
            )?.asImageBitmap()
        }?.also { loadedBitmap ->
            synchronized(resourceImageCacheLock) {
                resourceImageCache[cacheKey] = loadedBitmap
            }
        }
    }
}

// Separable Gaussian blur: a horizontal pass into temp, then a vertical pass into output.
fun applyGaussianBlur(bitmap: Bitmap, blurRadiusPx: Float) {
    // An image one pixel wide or tall is left unchanged.
    if (blurRadiusPx <= 0f || bitmap.width <= 1 || bitmap.height <= 1) return

    // A radius of 2.5 gives radius 3, kernel size 7 and sigma about 0.83.
    val radius = ceil(blurRadiusPx).toInt().coerceAtLeast(1)
    val sigma = max(0.1f, blurRadiusPx / 3f)
    val kernelSize = radius * 2 + 1
    val kernel = FloatArray(kernelSize)
    var kernelSum = 0f
    for (index in kernel.indices) {
        val offset = index - radius
        kernel[index] = kotlin.math.exp(-(offset * offset) / (2f * sigma * sigma))
        kernelSum += kernel[index]
    }
    for (index in kernel.indices) {
        // Normalising the weights to sum to 1 keeps overall brightness and alpha unchanged.
        kernel[index] /= kernelSum
    }

    val width = bitmap.width
    val height = bitmap.height
    val kernelRadius = kernelSize / 2
    val source = IntArray(width * height)
    val temp = IntArray(width * height)
    val output = IntArray(width * height)
    bitmap.getPixels(source, 0, width, 0, 0, width, height)

    for (y in 0 until height) {
        for (x in 0 until width) {
            var alpha = 0f
            var red = 0f
            var green = 0f
            var blue = 0f
            for (index in kernel.indices) {
                // Samples past the edge clamp to the border pixel, so edges do not darken.
                val sampleX = (x + index - kernelRadius).coerceIn(0, width - 1)
                val color = source[y * width + sampleX]
                val weight = kernel[index]
                // ushr keeps alpha unsigned; shr would carry the sign bit into the top byte.
                alpha += ((color ushr 24) and 0xFF) * weight
                red += ((color shr 16) and 0xFF) * weight
                green += ((color shr 8) and 0xFF) * weight
                blue += (color and 0xFF) * weight
            }
            temp[y * width + x] = composeColor(alpha, red, green, blue)
        }
    }

    for (y in 0 until height) {
        for (x in 0 until width) {
            var alpha = 0f
            var red = 0f
            var green = 0f
            var blue = 0f
            for (index in kernel.indices) {
                val sampleY = (y + index - kernelRadius).coerceIn(0, height - 1)
                // The vertical pass reads the horizontally blurred temp, so the two passes combine
                // into a 2D blur.
                val color = temp[sampleY * width + x]
                val weight = kernel[index]
                alpha += ((color ushr 24) and 0xFF) * weight
                red += ((color shr 16) and 0xFF) * weight
                green += ((color shr 8) and 0xFF) * weight
                blue += (color and 0xFF) * weight
            }
            output[y * width + x] = composeColor(alpha, red, green, blue)
        }
    }

    // Overwrites the bitmap in place with the result.
    bitmap.setPixels(output, 0, width, 0, 0, width, height)
}

private fun composeColor(
    alpha: Float,
    red: Float,
    green: Float,
    blue: Float
): Int {
    // Packs the channels back into an ARGB int.
    return ((roundChannel(alpha) and 0xFF) shl 24) or
        ((roundChannel(red) and 0xFF) shl 16) or
        ((roundChannel(green) and 0xFF) shl 8) or
        (roundChannel(blue) and 0xFF)
}

private fun roundChannel(value: Float): Int {
    // Rounds half up and clamps to 0..255, so 254.7 becomes 255.
    return min(255, max(0, (value + 0.5f).toInt()))
}
