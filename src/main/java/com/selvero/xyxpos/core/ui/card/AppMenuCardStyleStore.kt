/*
 * Persists the chosen menu card style as its UTF-8 storageId in an app-private file and exposes it
 * through a StateFlow. load reads the file once on the IO dispatcher; apply writes through
 * AtomicFile and then publishes the new style. One mutex serializes both, so the loaded flag and
 * the flow value change together.
 */
package com.selvero.xyxpos.core.ui.card

import android.content.Context
import android.util.AtomicFile
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 菜单视觉风格存储在 internal storage。
 */
object AppMenuCardStyleStore {

    private val mutex = Mutex()
    private val mutableStyle = MutableStateFlow(AppMenuCardStyle.DEFAULT)

    val style: StateFlow<AppMenuCardStyle> = mutableStyle

    private var loaded = false

    suspend fun load(context: Context) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // After the first load or apply, later loads return here, so they never overwrite an
            // applied style.
            if (loaded) return@withLock
            val atomicFile = AtomicFile(File(context.applicationContext.filesDir, STYLE_FILE_NAME))
            // AtomicFile keeps a ".bak" backup next to the base file while a write is pending
            val raw = if (atomicFile.baseFile.exists() || File(atomicFile.baseFile.path + ".bak").exists()) {
                atomicFile.openRead().bufferedReader().use { it.readText() }
            } else {
                ""
            }
            // Text matching no storageId, including "" when no file exists, falls back to DEFAULT.
            mutableStyle.value = AppMenuCardStyle.entries.firstOrNull { it.storageId == raw }
                ?: AppMenuCardStyle.DEFAULT
            loaded = true
        }
    }

    suspend fun apply(context: Context, style: AppMenuCardStyle) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Cancellation is checked only before writing; NonCancellable then lets the write
            // complete.
            coroutineContext.ensureActive()
            withContext(NonCancellable) {
                writeStyle(context, style)
            }
        }
    }

    private fun writeStyle(context: Context, style: AppMenuCardStyle) {
        val atomicFile = AtomicFile(File(context.applicationContext.filesDir, STYLE_FILE_NAME))
        val output = atomicFile.startWrite()
        try {
            output.write(style.storageId.toByteArray(Charsets.UTF_8))
            atomicFile.finishWrite(output)
            // The flow changes only after finishWrite succeeds; on error failWrite discards the
            // partial write, the old style stays, and the exception is rethrown.
            mutableStyle.value = style
            loaded = true
        } catch (error: Exception) {
            atomicFile.failWrite(output)
            throw error
        }
    }

    private const val STYLE_FILE_NAME = "menu_card_style"
}
