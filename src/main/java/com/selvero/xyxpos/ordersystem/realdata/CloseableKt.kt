/*
 * Copies each field of a backend push identity into an Intent as a separate extra under a fixed
 * key.
 */
@file:JvmName("CloseableKt")

package com.selvero.xyxpos.ordersystem.realdata

import android.content.Intent
import com.selvero.xyxpos.ordersystem.realdata.BackendPushIdentity

internal fun Intent.putBackendPushIdentity(identity: BackendPushIdentity) {
    putExtra("extra_identity_device_id", identity.deviceId)
    putExtra("extra_identity_shop_id", identity.shopId)
    putExtra("extra_identity_generation", identity.bindingGeneration)
    putExtra("extra_identity_sn", identity.deviceSn)
    // The device type goes in as its enum constant's name, a String.
    putExtra("extra_identity_type", identity.deviceType.name)
    putExtra("extra_identity_host", identity.host)
}
