package com.selvero.xyxpos.ad.ui

/**
 * Holds the ScopedPlaylist type.
 */
class AdRuntimePlaylistCache {

    /** Playlist items together with the shop they belong to. */
    data class ScopedPlaylist(
        val shopId: Long,
        val items: List<*>,
    )
}
