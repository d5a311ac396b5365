package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import android.content.SharedPreferences
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import org.json.JSONObject

/**
 * The master switch's persisted state per shop. An open leader handoff
 * ([MasterSwitchHandoffSession], stored as its [MasterSwitchHandoffSession.encode] form) survives
 * a restart, so a switch interrupted between the previous leader's acceptance and the local
 * commit can be resumed or closed later.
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

    private fun handoffKey(shopId: Long) = "handoff:$shopId"
}
