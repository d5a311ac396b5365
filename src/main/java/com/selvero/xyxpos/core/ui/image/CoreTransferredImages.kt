package com.selvero.xyxpos.core.ui.image

import android.content.Context
import java.io.File
import org.json.JSONObject

object CoreTransferredImages {
    /**
     * Volatile so readers on any thread see the latest published state.
     */
    @Volatile
    var state: IndexState = IndexState(
        revision = 0,
        images = emptyMap(),
        isCurrent = { true }
    )
    val publicationLock = Any()

    /**
     * Starts a new index revision and returns it. The read, copy and write happen under
     * [publicationLock] so two concurrent bumps cannot both start from the same revision.
     */
    fun nextRevision(): Long = synchronized(publicationLock) {
        val current = state
        state = current.copy(revision = current.revision + 1)
        state.revision
    }

    /** Returns the locally transferred file for [url] when the index is current, else the url itself. */
    fun resolve(url: String): Any = state
        .takeIf { it.isCurrent() }
        ?.images
        ?.get(url)
        ?: url

    fun directory(context: Context, storeId: Long): File {
        // storeId must be positive; zero or negative throws IllegalArgumentException.
        require(storeId > 0L)
        return File(context.filesDir, "transferred-images/$storeId")
    }

    fun readIndex(context: Context, storeId: Long): Map<String, File> {
        val directory = directory(context, storeId)
        val indexFile = File(directory, "index.json")
        // With no index file yet, every url resolves to itself.
        if (!indexFile.isFile) return emptyMap()
        val json = JSONObject(indexFile.readText(Charsets.UTF_8))
        return json.keys().asSequence().mapNotNull { url ->
            val fileName = json.getString(url)
            // Only 64 lowercase hex chars plus ".img" pass, so no name can escape the directory;
            // one bad entry throws and fails the whole read.
            require(fileName.matches(Regex("[a-f0-9]{64}\\.img")))
            // Entries whose file is missing are dropped.
            File(directory, fileName).takeIf { it.isFile }?.let { url to it }
        }.toMap()
    }

    data class IndexState(
        val revision: Long,
        val images: Map<String, File>,
        val isCurrent: () -> Boolean
    )
}
