package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import android.content.SharedPreferences
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import org.json.JSONObject

/**
 * The master switch's persisted state per shop. An open leader handoff
 * ([MasterSwitchHandoffSession], stored as its [MasterSwitchHandoffSession.encode] form) survives
 * a restart, so a switch interrupted between the previous leader's acceptance and the local
 * commit can be resumed or closed later. A shop's master role is reserved for one switch
 * transaction at a time (see [reserve]).
 */
internal class MasterSwitchReservationGate(context: Context) {
    val delegate: SharedPreferences = context.applicationContext.getSharedPreferences(
        CoreSyncEnvironment.preferencesName("master_switch_reservations"),
        Context.MODE_PRIVATE,
    )

    /** The shop's open handoff, or null when none is stored. */
    @Synchronized
    fun handoff(shopId: Long): MasterSwitchHandoffSession? =
        delegate.getString(handoffKey(shopId), null)?.let { decode(JSONObject(it), shopId) }

    /** Stores [session] as its shop's open handoff; fails when the write is not committed. */
    @Synchronized
    fun saveHandoff(session: MasterSwitchHandoffSession) {
        check(
            delegate.edit()
                .putString(handoffKey(session.previous.shopId), session.encode().toString())
                .commit()
        ) { "MASTER_HANDOFF_SAVE_FAILED session=$session" }
    }

    /** Closes [session]; a newer handoff stored for the shop meanwhile is kept. */
    @Synchronized
    fun finishHandoff(session: MasterSwitchHandoffSession) {
        val shopId = session.previous.shopId
        if (handoff(shopId)?.transactionId == session.transactionId) {
            check(delegate.edit().remove(handoffKey(shopId)).commit()) { "MASTER_HANDOFF_FINISH_FAILED session=$session" }
        }
    }

    /**
     * Reserves the shop's master role at [now] for [transactionId] on behalf of [ownerSn] for
     * [RESERVATION_LEASE_MS]; fails while another transaction's reservation of the shop has not
     * expired. Stored under the shop id in decimal text as {"id", "owner", "expires", "exported"};
     * renewing one's own reservation keeps its "exported" flag.
     */
    @Synchronized
    fun reserve(shopId: Long, now: Long, transactionId: String, ownerSn: String) {
        val current = record(shopId)
        val own = current != null && current.getString("id") == transactionId && current.getString("owner") == ownerSn
        check(current == null || own || current.getLong("expires") <= now) {
            "MASTER_SWITCH_RESERVED shop=$shopId current=$current"
        }
        val record = JSONObject()
            .put("id", transactionId)
            .put("owner", ownerSn)
            .put("expires", now + RESERVATION_LEASE_MS)
            .put("exported", own && current!!.optBoolean("exported"))
        check(delegate.edit().putString(shopId.toString(), record.toString()).commit()) {
            "MASTER_SWITCH_RESERVE_FAILED shop=$shopId id=$transactionId"
        }
    }

    /**
     * The shop's reservation record when [transactionId] of [ownerSn] holds it; an expired one only
     * when [allowExpired]. Fails otherwise.
     */
    @Synchronized
    fun ownerRecord(shopId: Long, transactionId: String, ownerSn: String, allowExpired: Boolean): JSONObject {
        val record = record(shopId)
        check(record != null && record.getString("id") == transactionId && record.getString("owner") == ownerSn) {
            "MASTER_SWITCH_NOT_RESERVED shop=$shopId id=$transactionId owner=$ownerSn current=$record"
        }
        check(allowExpired || record.getLong("expires") > System.currentTimeMillis()) {
            "MASTER_SWITCH_RESERVATION_EXPIRED shop=$shopId id=$transactionId"
        }
        return record
    }

    /** Fails unless [transactionId] of [ownerSn] holds an unexpired reservation of the shop. */
    fun requireOwner(shopId: Long, transactionId: String, ownerSn: String) {
        ownerRecord(shopId, transactionId, ownerSn, false)
    }

    /** Drops the shop's reservation when [transactionId] of [ownerSn] holds it; another one is kept. */
    @Synchronized
    fun release(shopId: Long, transactionId: String, ownerSn: String) {
        val record = record(shopId) ?: return
        if (record.getString("id") == transactionId && record.getString("owner") == ownerSn) {
            check(delegate.edit().remove(shopId.toString()).commit()) {
                "MASTER_SWITCH_RELEASE_FAILED shop=$shopId id=$transactionId"
            }
        }
    }

    private fun record(shopId: Long): JSONObject? = delegate.getString(shopId.toString(), null)?.let(::JSONObject)

    private fun handoffKey(shopId: Long) = "handoff:$shopId"

    companion object {
        /**
         * How long a reservation holds the shop: as long as the longest device-control wait of a
         * switch step (SET_LOCAL_MASTER, 300 s), so a holder that stopped answering frees the shop.
         */
        const val RESERVATION_LEASE_MS = 300_000L
    }
}
