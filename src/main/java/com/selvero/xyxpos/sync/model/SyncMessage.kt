/*
 * Envelope wrapping a SyncPayload with sender, optional recipient, shop, protocol and master-data
 * versions, HMAC fields and environment.
 */
package com.selvero.xyxpos.sync.model

import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.sync.CredentialReceipt
import kotlin.jvm.Transient

/**
 * Only constructor properties feed the generated copy, so copy() returns a message whose
 * credentialReceipt is null and must be set again if needed.
 */
data class SyncMessage(
    val fromSn: String,
    val shopId: Long,
    val toSn: String?,
    val payload: SyncPayload,
    val businessProtocolVersion: Int = 0,
    val masterDataVersion: Long = 0,
    val businessHmacKeyId: String = "",
    val businessHmac: String = "",
    val environment: String = CoreSyncEnvironment.current,
) {
    /**
     * Optional credential receipt; transient and not part of equals, hashCode or toString.
     */
    @Transient
    var credentialReceipt: CredentialReceipt? = null
}
