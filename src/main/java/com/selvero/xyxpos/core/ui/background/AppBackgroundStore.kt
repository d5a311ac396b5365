/*
 * Keeps the app's one background choice, either an image file copied into a private directory or a
 * preset, and publishes it through a state flow. Loading scans that directory for a stored image.
 * Applying copies and checks a new image, then deletes every other file there and publishes the
 * result. A single mutex orders all directory reads and writes, so a load never sees a
 * half-finished apply.
 */
package com.selvero.xyxpos.core.ui.background

import android.content.Context
import android.graphics.BitmapFactory
import com.bumptech.glide.Glide
import com.selvero.xyxpos.core.log.CoreLogger
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object AppBackgroundStore {
    private const val TAG = "AppBackground"
    private const val BACKGROUND_DIRECTORY = "app_background"
    private const val MAXIMUM_IMAGE_BYTES = 20971520L
    private const val MAX_DECODED_BACKGROUND_WIDTH = 1920
    private const val MAX_DECODED_BACKGROUND_HEIGHT = 1080
    private val SUPPORTED_MIME_TYPES = setOf("image/jpeg", "image/png", "image/webp", "image/bmp", "image/x-ms-bmp")

    /**
     * Held by load, ensureLoaded and apply, so directory scans, copies and the delete-and-publish
     * commit never interleave.
     */
    private val mutex = Mutex()
    /**
     * Within this object it is written only while the mutex is held; ready stays false until the
     * first load or apply publishes a value.
     */
    internal val mutableSelection = MutableStateFlow(AppBackgroundSelection())
    val selection: StateFlow<AppBackgroundSelection> = mutableSelection.asStateFlow()

    /**
     * Takes the first ".image" file under the mutex and always leaves preset null.
     */
    suspend fun load(context: Context) = withContext(Dispatchers.IO) {
        mutex.withLock { loadLocked(context) }
    }

    /**
     * Called with the mutex held; a missing directory makes listFiles return null, which yields a
     * ready selection with no image path rather than an error.
     */
    private fun loadLocked(context: Context) {
        val image = context.filesDir.resolve(BACKGROUND_DIRECTORY)
            .listFiles()
            ?.firstOrNull { it.isFile && it.name.endsWith(".image") }
        mutableSelection.value = AppBackgroundSelection(ready = true, imagePath = image?.absolutePath)
    }

    /** Loads the stored background once; while the selection is ready, later calls do nothing. */
    suspend fun ensureLoaded(context: Context) {
        // Checks ready without the lock for the common case, then again under the lock, so two
        // concurrent first callers load only once.
        if (!mutableSelection.value.ready) withContext(Dispatchers.IO) {
            mutex.withLock { if (!mutableSelection.value.ready) loadLocked(context) }
        }
    }

    suspend fun apply(context: Context, source: File?, preset: AppBackgroundPreset?) = withContext(Dispatchers.IO) {
        // Passing both a file and a preset throws IllegalArgumentException before the lock is
        // taken; passing neither clears the background.
        require(source == null || preset == null)
        mutex.withLock {
            val directory = context.filesDir.resolve(BACKGROUND_DIRECTORY)
            if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Cannot create background directory: $directory")
            // A fresh random name leaves the current image untouched until commit; stored is null
            // when only a preset or nothing is applied.
            val stored = source?.let { directory.resolve("${UUID.randomUUID()}.image") }
            // Tells the outer finally whether the new file now belongs to the published selection.
            var committed = false
            try {
                if (source != null && stored != null) {
                    if (!source.isFile) throw IOException("Background source unavailable: $source")
                    // Rejects by reported length before copying; the running count below still
                    // catches a file that grows during the copy.
                    if (source.length() > MAXIMUM_IMAGE_BYTES) throw BackgroundImageTooLargeException()
                    var written = 0L
                    source.inputStream().use { input ->
                        stored.outputStream().use { output ->
                            val buffer = ByteArray(32768)
                            while (true) {
                                // Checks for cancellation on each chunk; cancelling throws here,
                                // and the outer finally deletes the partial copy.
                                currentCoroutineContext().ensureActive()
                                val count = input.read(buffer)
                                if (count < 0) break
                                written += count
                                if (written > MAXIMUM_IMAGE_BYTES) throw BackgroundImageTooLargeException()
                                output.write(buffer, 0, count)
                            }
                            // Forces the copied bytes to disk before the file is decoded or
                            // published.
                            output.fd.sync()
                        }
                    }
                    // Reads only the header to get size and MIME type, without allocating pixels.
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(stored.absolutePath, options)
                    if (options.outWidth <= 0 || options.outHeight <= 0 || options.outMimeType !in SUPPORTED_MIME_TYPES) {
                        throw InvalidBackgroundImageException(null)
                    }
                    // Fully decodes the copy, scaled to fit within the maximum size, to prove its
                    // pixel data is readable; get blocks, which the IO dispatcher allows.
                    val bitmapTarget = Glide.with(context.applicationContext)
                        .asBitmap()
                        .load(stored)
                        .fitCenter()
                        .submit(MAX_DECODED_BACKGROUND_WIDTH, MAX_DECODED_BACKGROUND_HEIGHT)
                    try {
                        val bitmap = bitmapTarget.get()
                        if (bitmap.width <= 0 || bitmap.height <= 0) throw InvalidBackgroundImageException(null)
                    } catch (e: Exception) {
                        // Any failure from the full decode reaches the caller as
                        // InvalidBackgroundImageException.
                        throw InvalidBackgroundImageException(e)
                    } finally {
                        // Releases the decoded bitmap whether or not decoding succeeded.
                        Glide.with(context.applicationContext).clear(bitmapTarget)
                    }
                }
                // Last point where cancellation can still abort the apply and discard the new
                // file.
                currentCoroutineContext().ensureActive()
                // The commit must not be interrupted once it has started.
                withContext(NonCancellable) {
                    // Example: apply(context, null, preset) has stored null, so every file,
                    // including the old image, is removed and the selection becomes that preset
                    // with no image path.
                    directory.listFiles()
                        ?.filter { it.isFile && it != stored }
                        ?.forEach { it.delete() }
                    // Set before publishing, so the finally block keeps the file the selection now
                    // points to.
                    committed = true
                    mutableSelection.value = AppBackgroundSelection(ready = true, imagePath = stored?.absolutePath, preset = preset)
                }
            } finally {
                // Runs only for failed or cancelled applies; a failed delete is logged rather than
                // thrown, so the original error still propagates.
                if (!committed && stored != null && stored.exists() && !stored.delete()) {
                    CoreLogger.w(TAG, "未提交背景清理失败 path=$stored")
                }
            }
        }
    }
}
