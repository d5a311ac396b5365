/*
 * Tears down the real-data push link in a fixed order: it refreshes the connection monitor's MQTT
 * and Ali push state, forgets peer statuses and the bound device SN, unbinds the Ali push account,
 * then unbinds and stops RealDataMqttRefreshService. Each step that can throw runs in runCatching,
 * so a failure is only logged and the later steps still run.
 */
@file:JvmName("ExceptionsKt")

package com.selvero.xyxpos.ordersystem

import android.content.Context
import android.content.Intent
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreServerPushConnectionMonitor
import com.selvero.xyxpos.ordersystem.realdata.RealDataMqttRefreshService

public fun stop(context: Context) {
    val appContext = context.applicationContext
    CoreServerPushConnectionMonitor.updateMqttConnected()
    CoreServerPushConnectionMonitor.updateAliPushConnected()
    RealDataMqttRefreshService.peerDeviceStatuses.clear()
    // The SN is read before it is cleared so the unbind check and the failure log can still use
    // it.
    val clearedAliPushDeviceSn = RealDataMqttRefreshService.aliPushBoundDeviceSn
    RealDataMqttRefreshService.aliPushBoundDeviceSn = ""
    // Refreshed again after the SN is cleared, so the monitor sees the binding gone.
    CoreServerPushConnectionMonitor.updateAliPushConnected()
    // The account is unbound only when push registration succeeded and an SN was actually bound.
    if (RealDataMqttRefreshService.aliPushRegistered.get() && clearedAliPushDeviceSn.isNotBlank()) {
        runCatching { PushServiceFactory.getCloudPushService() }
            .onFailure { error ->
                CoreLogger.w("RealDataMqttRefreshService", "get ali push service for unbind failed: ${error.message.orEmpty()}")
            }
            .getOrNull()
            ?.takeIf { clearedAliPushDeviceSn.isNotBlank() }
            ?.let { pushService ->
                runCatching {
                    // The result arrives by callback; success is ignored and failure is only
                    // logged with the cleared SN.
                    pushService.unbindAccount(object : CommonCallback {
                        override fun onSuccess(response: String?) = Unit

                        override fun onFailed(errorCode: String?, errorMessage: String?) {
                            CoreLogger.w(
                                "RealDataMqttRefreshService",
                                "ali push account unbind failed: $clearedAliPushDeviceSn $errorCode $errorMessage",
                            )
                        }
                    })
                }.onFailure { error ->
                    CoreLogger.w("RealDataMqttRefreshService", "ali push account unbind exception: ${error.message.orEmpty()}")
                }
            }
    }
    // Reading and resetting the flag under bindingLock lets only one caller unbind; a second stop
    // sees false and skips unbindService.
    val shouldUnbindService = synchronized(RealDataMqttRefreshService.bindingLock) {
        RealDataMqttRefreshService.bindingRequested.also {
            RealDataMqttRefreshService.bindingRequested = false
        }
    }
    if (shouldUnbindService) {
        runCatching {
            appContext.unbindService(RealDataMqttRefreshService.serviceConnection)
        }.onFailure { error ->
            CoreLogger.w("RealDataMqttRefreshService", "unbind real data push service failed: ${error.message.orEmpty()}")
        }
    }
    // The service is stopped whether or not it was bound.
    runCatching {
        appContext.stopService(Intent(appContext, RealDataMqttRefreshService::class.java))
    }.onFailure { error ->
        CoreLogger.w("RealDataMqttRefreshService", "stop real data mqtt service failed: ${error.message}")
    }
}
