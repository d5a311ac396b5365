package com.selvero.xyxpos.core.network

import java.nio.charset.Charset
import okio.Buffer

/**
 * Collects the bytes of a body as they stream past and hands the whole text to [output] once, at
 * [finish]; later calls do nothing.
 */
internal class StateLayer(
    private val charset: Charset,
    private val output: (String) -> Unit,
) {
    private val collected = Buffer()
    private var finished = false

    /** Copies byteCount bytes from offset of source without consuming them. */
    fun accept(source: Buffer, offset: Long, byteCount: Long) {
        if (finished || byteCount <= 0L) return
        source.copyTo(collected, offset, byteCount)
    }

    fun finish() {
        if (finished) return
        finished = true
        output(collected.readString(charset))
    }
}
