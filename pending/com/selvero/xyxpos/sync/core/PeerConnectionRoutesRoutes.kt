package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.sync.model.SyncDeviceLocation

internal data class PeerConnectionRoutesRoutes(
    val identity: PeerConnectionRoutesIdentity,
    val locations: ArrayList<SyncDeviceLocation>,
    var preferred: String,
) {
    override fun toString(): String =
        "Routes(identity=$identity, locations=$locations, preferred=$preferred)"
}
