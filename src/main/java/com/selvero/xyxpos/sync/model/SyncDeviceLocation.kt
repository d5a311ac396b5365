/*
 * Describes where a device can be reached. The two-argument constructor sets the channel to "lan"
 * and leaves extras empty, and the port may be null.
 */
package com.selvero.xyxpos.sync.model

data class SyncDeviceLocation(
    val address: String,
    val channel: String,
    val port: Int?,
    val extras: Map<String, String>
) {
    constructor(
        address: String,
        port: Int?
    ) : this(
        address = address,
        channel = "lan",
        port = port,
        extras = emptyMap()
    )
}
