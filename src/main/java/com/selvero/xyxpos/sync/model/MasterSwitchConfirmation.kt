/*
 * Pairs a device serial number with an optional leader fence token and gives the pair value
 * equality. Two confirmations match only when both the serial and the token match, and a missing
 * token adds 0 to the hash.
 */
package com.selvero.xyxpos.sync.model

class MasterSwitchConfirmation(
    val master: SyncLeaderFenceToken?,
    val deviceSn: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MasterSwitchConfirmation) return false
        if (deviceSn != other.deviceSn) return false
        if (master != other.master) return false
        return true
    }

    override fun hashCode(): Int {
        var result = deviceSn.hashCode()
        result = 31 * result + (master?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String = "MasterSwitchConfirmation(deviceSn=$deviceSn, master=$master)"

    companion object
}
