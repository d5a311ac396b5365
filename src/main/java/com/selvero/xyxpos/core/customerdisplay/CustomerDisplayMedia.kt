package com.selvero.xyxpos.core.customerdisplay

/**
 * One ad of the customer display's playlist: [uri] is a local file or a remote address, [key]
 * identifies it in the banner (blank falls back to the uri), [previewUri] is the cover shown while
 * a video loads.
 */
data class CustomerDisplayMedia(
    val durationSeconds: Int,
    val uri: String,
    val key: String,
    val previewUri: String,
    val isVideo: Boolean,
)
