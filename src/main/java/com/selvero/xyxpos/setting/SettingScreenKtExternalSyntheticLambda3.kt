/*
 * Turns one untyped argument into a key, a filter result, a label or Unit, chosen by classId, so
 * one class can stand in for many unrelated Function1 callbacks. Several cases handle network
 * interfaces: keeping those that are up and not loopback, expanding each into its addresses,
 * testing IPv4 loopback, reading trimmed host strings, dropping blanks, matching wlan names and
 * formatting hardware addresses. Case 7 formats each byte through a second instance built with
 * classId 8. The other cases read list keys such as section, id or an enum name.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.shop.ShopStallEntity
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.print.model.KdsPrintAction
import com.selvero.xyxpos.core.print.model.PrintDispatchPolicy
import com.selvero.xyxpos.core.storage.CoreLocalImageEntry
import com.selvero.xyxpos.setting.bean.SettingNavigationItemUiState
import com.selvero.xyxpos.setting.bean.SettingOptionUiState
import com.selvero.xyxpos.setting.bean.SettingScreenConfig
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption
import com.selvero.xyxpos.setting.bean.printer.PrinterDeviceOption

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

@Suppress("UNCHECKED_CAST")
class SettingScreenKtExternalSyntheticLambda3(
    val classId: Int
) : Function1<Any?, Any?> {
    // classId selects the key, filter or no-op callback this function stands for
    override fun invoke(p0: Any?): Any? {
        return when (classId) {
            0 -> {
                // Cases that return Unit still cast first, so an argument of the wrong type fails
                // with ClassCastException instead of being ignored.
                p0 as SettingScreenConfig
                Unit
            }
            1 -> {
                val networkInterface = p0 as NetworkInterface
                // isUp can throw SocketException; runCatching turns that into false, so the
                // interface is filtered out.
                runCatching { networkInterface.isUp && !networkInterface.isLoopback }.getOrDefault(false)
            }
            2 -> {
                val networkInterface = p0 as NetworkInterface
                // Collections.list copies the address Enumeration into a list before it is exposed
                // as a sequence.
                Collections.list(networkInterface.inetAddresses).asSequence()
            }
            3 -> (p0 as Inet4Address).isLoopbackAddress
            4 -> (p0 as Inet4Address).hostAddress?.trim()
            5 -> !(p0 as String).isBlank()
            6 -> (p0 as NetworkInterface).name.startsWith("wlan")
            7 -> {
                val networkInterface = p0 as NetworkInterface
                runCatching {
                    // A missing hardware address gives null through the safe call, and a
                    // SocketException gives null through getOrNull; the bytes 0x0A and 0xFF become
                    // "0A:FF".
                    networkInterface.hardwareAddress?.joinToString(
                        ":",
                        transform = SettingScreenKtExternalSyntheticLambda3(8) as (Byte) -> CharSequence
                    )
                }.getOrNull()
            }
            // Masking with 0xff keeps a negative byte such as -1 at 255, which prints as FF;
            // Locale.US keeps the hex digits ASCII.
            8 -> String.format(Locale.US, "%02X", (p0 as Byte).toInt() and 0xff)
            9 -> (p0 as SettingNavigationItemUiState).section
            10 -> (p0 as SettingOptionUiState).selected
            11 -> {
                p0 as SettingShopDeviceUiState
                Unit
            }
            12 -> (p0 as SettingOptionUiState).selected
            13 -> {
                p0 as SettingShopDeviceUiState
                Unit
            }
            14 -> {
                p0 as Boolean
                Unit
            }
            15 -> {
                val config = p0 as PickupScreenConfig
                val name = config.name
                // A name of "  " is blank, so the sn is returned instead.
                if (name.isBlank()) config.sn else name
            }
            16 -> (p0 as Int) >= 0
            17 -> {
                p0 as SettingShopDeviceUiState
                Unit
            }
            18 -> {
                p0 as SettingShopDeviceUiState
                Unit
            }
            19 -> {
                p0 as TableDisplayAreaSettings
                Unit
            }
            20 -> (p0 as ShopStallEntity).id
            21 -> (p0 as PrinterConnectionMethodOption).name
            22 -> (p0 as PrinterDeviceOption).optionKey
            23 -> (p0 as KdsPrintAction).name
            24 -> {
                p0 as KdsPrintAction
                "kds_action"
            }
            25 -> (p0 as ShopStallEntity).name ?: ""
            26 -> (p0 as PrintDispatchPolicy).name
            27 -> {
                p0 as PrintDispatchPolicy
                "print_policy"
            }
            28 -> (p0 as ShopStallEntity).id
            else -> (p0 as CoreLocalImageEntry).path
        }
    }
}
