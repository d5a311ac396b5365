/*
 * Runnable whose classId selects one of two jobs on value. Kind 0 writes a SESSION_START row to
 * the metrics file of SN value through appendAsyncRows, so it must run on the metrics writer
 * thread. Any other kind releases the customer display when value is its current owner, either by
 * settling to an idle payload or by fully resetting it.
 */
package com.selvero.xyxpos.sync.metrics

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayMode
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayPayload
import com.google.common.base.Preconditions

class LanLinkHealthMetricsLambda1(
    val classId: Int,
    val value: String,
) : Runnable {
    override fun run() {
        when (classId) {
            0 -> run {
                val timeMillis = System.currentTimeMillis()
                // value is used as the SN, so a blank value leaves the row held until an SN
                // arrives.
                LanLinkHealthMetrics.appendAsyncRows(value, listOf(JSONObject().apply {
                    put("type", "SESSION_START")
                    put("timeMillis", timeMillis)
                    put("time", LanLinkHealthMetrics.lanMetricLocalTime(timeMillis))
                    put("localSn", value)
                }.toJSONString()))
            }

            else -> run {
                // Nothing changes unless value owns the display.
                if (CustomerDisplayManager.currentOwner != value) return@run
                // If the owner was already marked stopped, ownership is cleared and the idle
                // payload recorded, but the presentation is not dismissed.
                if (CustomerDisplayManager.stoppedOwner == value) {
                    CustomerDisplayManager.currentOwner = null
                    CustomerDisplayManager.stoppedOwner = null
                    val idlePayload = CustomerDisplayPayload(CustomerDisplayMode.IDLE)
                    CustomerDisplayManager.lastSourcePayload = idlePayload
                    return@run
                }
                // Otherwise monitoring, context and both payloads are reset before the
                // presentation is dismissed.
                CustomerDisplayManager.stoppedOwner = null
                CustomerDisplayManager.displayMonitoringActive = false
                CustomerDisplayManager.ownerContextReference = null
                CustomerDisplayManager.lastSourcePayload = CustomerDisplayPayload()
                CustomerDisplayManager.lastRenderedPayload = CustomerDisplayPayload()
                CustomerDisplayManager.dismissPresentation(false)
            }
        }
    }
}
