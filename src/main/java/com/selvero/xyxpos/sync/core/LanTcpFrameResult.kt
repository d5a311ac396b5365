/*
 * Holds the outcome of handling one TCP frame: optional response bytes and whether the connection
 * closes after them. Equality, hashing and text compare the array's contents rather than its
 * identity.
 */
package com.selvero.xyxpos.sync.core

import java.util.Arrays

class LanTcpFrameResult(
    @JvmField val response: ByteArray?,
    @JvmField val closeAfterResponse: Boolean,
) {

    // No response; the connection is closed after it unless bit 2 of flags is set.
    constructor(flags: Int) : this(null, (flags and 2) == 0)

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is LanTcpFrameResult) {
            return false
        }
        // Arrays.equals treats two null responses as equal.
        if (!Arrays.equals(response, other.response)) {
            return false
        }
        return closeAfterResponse == other.closeAfterResponse
    }

    override fun hashCode(): Int {
        val response = this.response
        // A null response hashes as 0, so the hash then depends only on closeAfterResponse.
        return (if (response == null) 0 else Arrays.hashCode(response)) * 31 + closeAfterResponse.hashCode()
    }

    override fun toString(): String {
        return "LanTcpFrameResult(response=" + Arrays.toString(response) + ", closeAfterResponse=" + closeAfterResponse + ")"
    }
}
