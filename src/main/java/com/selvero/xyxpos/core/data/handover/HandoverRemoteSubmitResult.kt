/*
 * Outcome of a remote handover submit: acceptance carries an already-validated recovery record,
 * rejection only a message.
 */
package com.selvero.xyxpos.core.data.handover

sealed interface HandoverRemoteSubmitResult {
    data class Accepted(val record: HandoverRecoveryRecord) : HandoverRemoteSubmitResult
    data class Rejected(val message: String) : HandoverRemoteSubmitResult
}
