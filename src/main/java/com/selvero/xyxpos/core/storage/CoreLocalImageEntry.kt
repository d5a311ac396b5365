/*
 * Describes one local file or directory entry, with an optional storage kind.
 */
package com.selvero.xyxpos.core.storage

internal data class CoreLocalImageEntry(
    val path: String,
    val name: String,
    val directory: Boolean,
    val storageKind: CoreLocalImageStorageKind?,
)
