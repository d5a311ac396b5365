/*
 * Implements a function object whose kind picks its job. Kind 0 takes a PosTopBarSharedState and
 * returns a copy with its "network" status item rebuilt from the CoreConnectivityState in source.
 * Any other kind cleans typed text into a money amount, writes it to the MutableState<String> in
 * source and returns Unit. flag steers both paths.
 */
package com.selvero.xyxpos.core.ui.topbar

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.network.CoreConnectivityState
import com.selvero.xyxpos.core.network.CoreInternetValidation
import com.selvero.xyxpos.core.network.CoreNetworkTransport
import com.selvero.xyxpos.core.network.CoreWifiSignalLevel
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.normalizeMoneyCharacters

/**
 * Casts source and p1 without checks, so passing the wrong types for the chosen kind throws
 * ClassCastException.
 */
class PosTopBarSharedStateLambda(
    val flag:Boolean,
    val source:Any,
    val kind:Int,
):(Any?) -> Any? {

    override fun invoke(p1: Any?): Any {
        when (kind){
            0 -> {
                    // 用最新的连接状态替换或追加 "network" 状态项
                    val connectivity = source as CoreConnectivityState
                    val state = p1 as PosTopBarSharedState
                    val updatedStatusItems = state.statusItems.toMutableList()
                    val index = updatedStatusItems.indexOfFirst { it.statusKey == "network" }
                    // With flag set, the reported transport wins. Otherwise a reported NONE falls
                    // back to the existing item's transport, or to NONE when no item exists (index
                    // -1 makes getOrNull return null).
                    val networkTransport = when {
                        flag -> connectivity.transport
                        connectivity.transport != CoreNetworkTransport.NONE -> connectivity.transport
                        else -> updatedStatusItems.getOrNull(index)?.networkTransport ?: CoreNetworkTransport.NONE
                    }
                    // Ethernet counts as available only when connected is true and validation is
                    // not UNAVAILABLE; any other transport just mirrors flag.
                    val available = when {
                        networkTransport == CoreNetworkTransport.ETHERNET -> {
                            val connected = connectivity.connected == true
                            connected && connectivity.internetValidation != CoreInternetValidation.UNAVAILABLE
                        }

                        else -> flag
                    }
                    // A fresh item replaces the old one, so any badgeCount or batteryState it held
                    // goes back to null.
                    val networkStatus = PosTopBarStatusUiState(
                        statusKey = "network",
                        available = available,
                        wifiSignalLevel = if (flag) connectivity.wifiSignalLevel else CoreWifiSignalLevel.DISCONNECTED,
                        networkTransport = networkTransport
                    )
                    if (index >= 0) {
                        updatedStatusItems[index] = networkStatus
                    } else {
                        updatedStatusItems.add(networkStatus)
                    }
                    return state.copy(statusItems = updatedStatusItems)
            }
            else -> {
                    // 将输入整理为金额文本：整数部分最多 9 位，小数位数受货币配置限制
                    val state = source as MutableState<String>
                    val string = p1 as String
                    // With flag set, the input is dropped and the state keeps its old value.
                    if (!flag) {
                        val decimalPlaces =
                            CoreMoneyFormatter.normalizeDecimalPlaces(
                                CoreMoneyFormatter.decimalPlaces()
                            )
                        val normalized = string.trim().toString().normalizeMoneyCharacters()
                        val sanitized = if (normalized.isEmpty()) {
                            ""
                        } else {
                            val dotIndex = normalized.indexOf('.')
                            // Keeps only the digits before the first dot, capped at nine. A dot
                            // with no such digits gives "0", so ".5" becomes "0.5".
                            val integerPart = if (dotIndex >= 0) {
                                normalized.substring(0, dotIndex)
                            } else {
                                normalized
                            }.filter { it in '0'..'9' }.take(9)
                                .let { if (dotIndex >= 0 && it.isBlank()) "0" else it }
                            when {
                                // With zero decimal places the dot and fraction are dropped:
                                // "12.34" becomes "12".
                                decimalPlaces == 0 && dotIndex >= 0 -> integerPart
                                // Keeps the digits after the first dot, capped at decimalPlaces,
                                // so with two places "1.2.345" becomes "1.23". A trailing dot, as
                                // in "5.", is kept.
                                dotIndex >= 0 -> {
                                    val decimalPart =
                                        normalized.substring(dotIndex + 1).filter { it in '0'..'9' }
                                            .take(decimalPlaces)
                                    "$integerPart.$decimalPart"
                                }

                                else -> integerPart
                            }
                        }
                        state.value = sanitized
                    }
                    return Unit
            }
        }

    }

}
