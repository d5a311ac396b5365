/*
 * Pairs a sync peer with a credential sequence number and carries an applied flag that other
 * threads can read.
 */
package com.selvero.xyxpos.sync

import com.selvero.xyxpos.sync.model.SyncPeer

class CredentialReceipt(
    @JvmField val sequence: Long,
    @JvmField val source: SyncPeer,
) {
    /**
     * Volatile makes each write visible to other threads, and the flag can change safely while the
     * receipt sits in a hash set.
     */
    @Volatile
    @JvmField
    var applied: Boolean = false

    // Identity covers source and sequence only; the applied flag is left out.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CredentialReceipt) return false
        if (source != other.source) return false
        return sequence == other.sequence
    }

    /**
     * Hashes the same two fields that equals compares, so equal receipts hash alike.
     */
    override fun hashCode(): Int = source.hashCode() * 31 + sequence.hashCode()

    override fun toString(): String = "CredentialReceipt(source=$source, sequence=$sequence)"
}
