package com.selvero.xyxpos.core.ui.image

import com.selvero.xyxpos.core.network.CorePublicResource
import java.io.File
import java.security.DigestInputStream
import java.security.MessageDigest

/**
 * Files of public resources kept under [root], one per shop and URL, each with the SHA-256 of its
 * content beside it. The caller holds the file's [FileLock] (taken under [monitor]) while it reads
 * through.
 */
class CorePublicFileCache(val root: File) {
    /** One lock per cached file; [users] counts the callers that hold or wait for it. */
    class FileLock {
        val monitor = Any()
        var users = 0
    }

    /** A cached file and the SHA-256 of its content, as lowercase hex. */
    class Resource(val file: File, val sha256: String)

    val monitor = Any()
    val fileLocks = HashMap<File, FileLock>()

    /**
     * Answers from [file] when it and its digest are stored; otherwise fetches the resource into a
     * part file first and moves it in place once its length matches.
     */
    @OptIn(ExperimentalStdlibApi::class)
    internal fun <T> readThrough(
        file: File,
        fetch: () -> CorePublicResource,
        directory: File,
        cacheKey: String,
        respond: (Resource) -> T,
    ): T {
        val digestFile = File(directory, "$cacheKey.sha256")
        val stored = if (file.isFile && digestFile.isFile) {
            digestFile.readText().takeIf { Regex("[a-f0-9]{64}").matches(it) }
        } else {
            null
        }
        val sha256 = stored ?: run {
            check(directory.isDirectory || directory.mkdirs()) { "PUBLIC_CACHE_DIRECTORY_FAILED $directory" }
            val part = File(directory, "$cacheKey.part")
            val digest = MessageDigest.getInstance("SHA-256")
            val resource = fetch()
            try {
                DigestInputStream(resource.stream, digest).use { input ->
                    part.outputStream().use { output -> input.copyTo(output) }
                }
            } finally {
                resource.cancel()
            }
            // A negative length means the server sent none.
            check(resource.contentLength < 0L || part.length() == resource.contentLength) {
                "PUBLIC_RESOURCE_LENGTH_MISMATCH expected=${resource.contentLength} actual=${part.length()}"
            }
            val hex = digest.digest().toHexString()
            digestFile.delete()
            file.delete()
            check(part.renameTo(file)) { "PUBLIC_CACHE_MOVE_FAILED $file" }
            digestFile.writeText(hex)
            hex
        }
        return respond(Resource(file, sha256))
    }
}
