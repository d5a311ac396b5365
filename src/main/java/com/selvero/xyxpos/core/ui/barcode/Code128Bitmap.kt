/*
 * Shows a Code 128 barcode in Compose from a string. A box with a white background holds the image
 * once it exists, a spinner while it is being made, or a text label when the content is blank or
 * could not be encoded. rememberCode128ImageBitmap first looks in a process-wide LRU cache during
 * composition, so a cached image shows on the first frame. On a miss, produceState calls
 * createCode128Bitmap, which encodes with ZXing on Dispatchers.Default and stores the result in
 * that cache. When encoding throws, the trimmed content goes into a snapshot state map, and the
 * composable reads that map to swap the spinner for the label.
 */
package com.selvero.xyxpos.core.ui.barcode

import android.graphics.Bitmap
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun Code128Image(
    modifier: Modifier = Modifier,
    content: String?,
    width: Int,
    height: Int,
) {
    // Null until a cached image is found or generation finishes; it stays null for blank or failed
    // content.
    val image by rememberCode128ImageBitmap(
        content = content,
        width = width,
        height = height,
    )

    Box(
        modifier = modifier.background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        // Copied to a local because a delegated property cannot be smart-cast after the null
        // check.
        val loadedImage = image
        if (loadedImage == null) {
            // A null image with blank or unencodable content will never be generated, so show text
            // instead of a spinner.
            if (content.isNullOrBlank() || code128FailedContents[content.trim()] == true) {
                Text(text = "未生成条码")
            } else {
                CircularProgressIndicator(strokeWidth = 2.dp)
            }
        } else {
            Image(
                bitmap = loadedImage,
                contentDescription = "Code128 barcode",
            )
        }
    }
}

@Composable
fun rememberCode128ImageBitmap(
    content: String?,
    width: Int,
    height: Int,
): State<ImageBitmap?> {
    // Null content becomes empty, and sizes of zero or less become 1, so a width of 0 is requested
    // as 1.
    val normalizedContent = remember(content) { content.orEmpty() }
    val normalizedWidth = remember(width) { width.coerceAtLeast(1) }
    val normalizedHeight = remember(height) { height.coerceAtLeast(1) }
    // A synchronous lookup done only when an input changes, so a cached image is available before
    // any coroutine runs.
    val cachedImage = remember(
        normalizedContent,
        normalizedWidth,
        normalizedHeight,
    ) {
        if (normalizedContent.isBlank()) null else rememberCachedCode128Image(
            content = normalizedContent,
            width = normalizedWidth,
            height = normalizedHeight,
        )
    }
    // The producer restarts whenever content or size changes, and starting from the cached image
    // avoids showing a spinner for a cache hit.
    return produceState(
        initialValue = cachedImage,
        normalizedContent,
        normalizedWidth,
        normalizedHeight,
    ) {
        if (normalizedContent.isBlank()) {
            value = null
            return@produceState
        }
        if (cachedImage != null) {
            value = cachedImage
            return@produceState
        }
        // Stays null when encoding fails, and Code128Image then tells failure from loading through
        // code128FailedContents.
        value = createCode128Bitmap(
            content = normalizedContent,
            width = normalizedWidth,
            height = normalizedHeight,
        )?.asImageBitmap()
    }
}

/** Trimmed contents that the Code128 writer could not encode. */
private val code128FailedContents = mutableStateMapOf<String, Boolean>()

/** The process-wide Code128 image cache ([Code128BitmapCache.cache]). */
@Suppress("UNCHECKED_CAST")
private val code128ImageCache: LruCache<Code128BitmapCacheKey, ImageBitmap>
    get() = Code128BitmapCache.cache as LruCache<Code128BitmapCacheKey, ImageBitmap>

/**
 * Only a cache lookup that never generates anything; the key uses the content exactly as passed.
 */
private fun rememberCachedCode128Image(
    content: String,
    width: Int,
    height: Int,
): ImageBitmap? {
    return code128ImageCache.get(Code128BitmapCacheKey(content, width, height))
}

/**
 * Returns the encoded bitmap, or null for blank content or an encoding error. Successful results
 * are cached under the trimmed content and clamped size.
 */
private suspend fun createCode128Bitmap(
    content: String,
    width: Int,
    height: Int,
): Bitmap? {
    val trimmedContent = content.trim()
    // Whitespace-only content returns null without being recorded as a failure.
    if (trimmedContent.isBlank()) return null
    val key = Code128BitmapCacheKey(
        trimmedContent,
        width.coerceAtLeast(1),
        height.coerceAtLeast(1),
    )
    return withContext(Dispatchers.Default) {
        // Checked again on the background thread because another caller may have cached this key
        // since the composition-time lookup.
        code128ImageCache.get(key)?.let { return@withContext it.asAndroidBitmap() }
        try {
            val writer = MultiFormatWriter()
            // A margin of 0 drops the quiet zone, so the bars span the whole image. The bitmap is
            // sized from the returned matrix rather than the requested size, since the two can
            // differ.
            val matrix = writer.encode(
                key.content,
                BarcodeFormat.CODE_128,
                key.width,
                key.height,
                mapOf(
                    EncodeHintType.MARGIN to 0,
                ),
            )
            // RGB_565 is enough for pure black and white pixels, and it uses half the memory of
            // ARGB_8888.
            val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.RGB_565).apply {
                for (x in 0 until matrix.width) {
                    for (y in 0 until matrix.height) {
                        val pixel = if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
                        setPixel(x, y, pixel)
                    }
                }
            }
            code128ImageCache.put(key, bitmap.asImageBitmap())
            bitmap
        } catch (error: RuntimeException) {
            error.printStackTrace()
            code128FailedContents[key.content] = true
            null
        }
    }
}
