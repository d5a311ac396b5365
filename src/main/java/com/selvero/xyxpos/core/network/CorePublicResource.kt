/*
 * Pairs an InputStream and its content length with a callback that cancels it.
 */
package com.selvero.xyxpos.core.network

import java.io.InputStream

internal data class CorePublicResource(
    val stream: InputStream,
    val contentLength: Long,
    val cancel: () -> Unit
)
