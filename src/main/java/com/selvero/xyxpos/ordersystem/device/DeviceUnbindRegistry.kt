package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/**
 * The phase and message of each unbind request, per shop (workspace scope key); a phase with no
 * request id is the shop's phase for members no request covers any more.
 */
internal object DeviceUnbindRegistry {
    private val PREFS = CoreSyncEnvironment.preferencesName("device_unbind_phases")
    val changes = MutableStateFlow(0L)

    fun setPhase(
        context: Context,
        workspaceScopeKey: Long,
        requestId: String?,
        phase: String,
        message: String,
    ) {
        val value = JSONObject().put("phase", phase).put("message", message).toString()
        // Written synchronously, so a failed write throws before the caller goes on.
        check(
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("$workspaceScopeKey:${requestId ?: "orphan"}", value)
                .commit()
        ) { "解绑阶段保存失败 shopId=$workspaceScopeKey requestId=$requestId" }
    }

    fun notifyChanged() {
        changes.value += 1
    }
}
