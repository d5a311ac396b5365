/*
 * Classifies ad media by the case-insensitive text after a file name's last dot, and isMedia also
 * requires an existing regular file.
 */
package com.selvero.xyxpos.ad.data

import java.io.File

internal object AdFileTypes {
    val imageExtensions = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp")
    val videoExtensions = setOf("mp4", "flv", "avi", "rm", "rmvb", "wmv", "mov", "m4v", "mkv", "3gp", "webm")

    fun isMedia(file: File): Boolean = file.isFile && (isImage(file.name) || isVideo(file.name))

    /**
     * A name without a dot is never an image or a video.
     */
    fun isImage(name: String): Boolean = imageExtensions.contains(name.substringAfterLast('.', "").lowercase())

    fun isVideo(name: String): Boolean = videoExtensions.contains(name.substringAfterLast('.', "").lowercase())
}
