package com.selvero.xyxpos.ad.data

/** Outcome of a USB ad import. */
sealed class AdFileSyncResult {
    /** This device is not assigned as an ad display, so offline ads are refused. */
    object NotAssigned : AdFileSyncResult()

    /** No mounted USB drive holds an `Advertisements` folder. */
    object UsbNotDetected : AdFileSyncResult()

    /** The `Advertisements` folder holds no playable media. */
    object NoFiles : AdFileSyncResult()

    /** Public storage can't be read until the user grants access. */
    object PermissionRequired : AdFileSyncResult()

    /** [total] media files were found on the drive, of which [copied] were new or changed. */
    data class Success(val total: Int, val copied: Int) : AdFileSyncResult()
}
