package com.selvero.xyxpos.sync.model

/**
 * Kind of a LAN sync payload; the wire carries the name.
 */
enum class SyncPayloadType {
    DATA,
    COMMAND,
    ACK,
    HEARTBEAT
}
