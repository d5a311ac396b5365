/*
 * Packs several unrelated three-argument callbacks into one Function3, with the branch picked by
 * the classId given at construction. Each branch casts the two captured values to the types it
 * needs. Most branches draw settings UI by passing the second argument and a content block to
 * renderWith. One branch looks up payment UUIDs for an order inside a shop data scope, and one
 * logs a retried USB print chunk. A classId paired with captures of the wrong types fails with
 * ClassCastException at the first cast, so every construction site must match them.
 */
package com.selvero.xyxpos.setting

import android.hardware.usb.UsbDevice
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreOfflineDeviceNotice
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.device.CoreOfflineDeviceNoticeCard
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.CustomerDisplaySettingPageUiState
import com.selvero.xyxpos.setting.bean.DeviceListSettingPageUiState
import com.selvero.xyxpos.setting.bean.SettingDeviceGroupUiState
import com.selvero.xyxpos.setting.bean.SettingShopDevicePageUiState
import com.selvero.xyxpos.setting.component.SettingCustomerDisplayModePanel
import kotlin.jvm.functions.Function3

/**
 * captured0 and captured1 are held untyped, and their meaning depends entirely on classId. Any
 * value outside 0 to 7 falls to the last branch, which expects a String title and an optional
 * String description.
 */
class SettingScreenExternalLambda12(
    private val captured0: Any?,
    private val classId: Int,
    private val captured1: Any?
) : Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(first: Any?, second: Any?, third: Any?): Any? {
        return when (classId) {
        0 -> {
            val state = captured0 as SettingShopDevicePageUiState
            val onRefresh = captured1 as () -> Unit
            // While loading, the action text switches to the loading label and onActionClick
            // becomes null, so the title offers no refresh until loading ends.
            renderWith(second) {
                SettingGroupTitle(
                    title = stringResource(R.string.setting_equipment),
                    subtitle = stringResource(R.string.setting_the_current_store_equipment_list_the_online_status_is_judged),
                    actionText = stringResource(if (state.loading) R.string.setting_loading else R.string.setting_refresh),
                    onActionClick = if (state.loading) null else onRefresh,
                    showDivider = true
                )
            }
            Unit
        }
        1 -> {
            val token = captured0 as ShopDataScopeToken
            val orderDao = captured1 as CoreRoomDatabase
            // Here the arguments are the shop id, the order id and the payment ids to look up; an
            // argument of another type throws on its cast.
            val shopId = first as Long
            val orderId = second as Long
            val paymentIds = third as List<Long>
            // The shop id must equal the token's shop, or require throws IllegalArgumentException
            // before any database access.
            require(shopId == token.shopId)
            // The binding check runs before the query and again in the also step after the map is
            // built, so the map is returned only if the check passes at both points.
            ShopDataScope.requirePublishedBinding(token)
            // Payments fetched by id are kept only when they belong to orderId, and those with a
            // blank UUID are dropped. The result maps UUID to payment id. Example: ids 1, 2 and 3,
            // where 2 belongs to another order and 3 has a blank UUID, give a map with only
            // payment 1's UUID mapped to 1. If two payments share a UUID, toMap keeps the later
            // one.
            orderDao.orderPaymentDao()
                .getByIds(shopId, paymentIds)
                .asSequence()
                .filter { payment -> payment.orderId == orderId }
                .mapNotNull { payment -> payment.paymentUuid.takeIf(String::isNotBlank)?.let { it to payment.id } }
                .toMap()
                .also { ShopDataScope.requirePublishedBinding(token) }
        }
        2 -> {
            val currentDevice = captured0 as UsbDevice
            val currentBytes = captured1 as ByteArray
            val offset = first as Int
            val chunkSize = second as Int
            val previousAttempt = third as Int
            // Logs a warning under the EscPosPrintExecutor tag with the device name, vendor and
            // product ids, the offset out of the total byte count, the chunk size and the previous
            // attempt number. For example, offset 4096 in 10000 bytes with chunk 1024 logs
            // offset=4096/10000 chunk=1024.
            CoreLogger.w(
                "EscPosPrintExecutor",
                "USB打印块未写出，原块重试 device=" +
                    currentDevice.deviceName +
                    " vid=" +
                    currentDevice.vendorId +
                    " pid=" +
                    currentDevice.productId +
                    " offset=" +
                    offset +
                    "/" +
                    currentBytes.size +
                    " chunk=" +
                    chunkSize +
                    " attempt=" +
                    previousAttempt,
            )
            Unit
        }
        3 -> {
            val notice = captured0 as CoreOfflineDeviceNotice
            val onRefresh = captured1 as () -> Unit
            // The notice and refresh callback pass straight through to the card, and the card
            // decides what to show.
            renderWith(second) {
                CoreOfflineDeviceNoticeCard(
                    notice = notice,
                    onRefresh = onRefresh
                )
            }
            Unit
        }
        4 -> {
            val placeholder = captured0 as String
            val value = captured1 as MutableState<String>
            // first is the caller's inner text field, which this branch wraps with a placeholder.
            val currentInnerTextField = first as @Composable (() -> Unit)
            renderWith(second) {
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // The placeholder shows only while the text is empty. It is drawn before the
                    // inner text field, so both sit in the same start-aligned Box.
                    if (value.value.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = Color(0xFFC2C2C2),
                            fontSize = ssp(20),
                            lineHeight = ssp(26),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    // The inner text field is always called, with or without the placeholder, so
                    // the field stays in the layout when empty.
                    currentInnerTextField()
                }
            }
            Unit
        }
        5 -> {
            val pageAction = captured0 as (@Composable (() -> Unit))?
            val state = captured1 as DeviceListSettingPageUiState
            val pageTitle = state.title
            renderWith(second) {
                // Without an action the title is drawn alone. With one, the title's Box takes
                // weight 1f, so the action keeps its own width at the end of the row.
                if (pageAction == null) {
                    SettingPageTitle(title = pageTitle)
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier.weight(1f),
                            contentAlignment = Alignment.TopStart
                        ) {
                            SettingPageTitle(title = pageTitle)
                        }
                        pageAction()
                    }
                }
            }
            Unit
        }
        6 -> {
            val group = captured0 as SettingDeviceGroupUiState
            // The callback receives the group this title was built for, so one handler can serve
            // several group titles.
            val onRefresh = captured1 as (SettingDeviceGroupUiState) -> Unit
            renderWith(second) {
                SettingGroupTitle(
                    title = group.title,
                    subtitle = group.description,
                    actionText = group.actionText,
                    onActionClick = { onRefresh(group) }
                )
            }
            Unit
        }
        7 -> {
            val state = captured0 as CustomerDisplaySettingPageUiState
            // The selection callback is handed to the panel unchanged, with a plain Modifier.
            val onSelectDisplayMode = captured1 as (Any?) -> Unit
            renderWith(second) {
                SettingCustomerDisplayModePanel(
                    modes = state.displayModes,
                    onModeClick = onSelectDisplayMode,
                    modifier = Modifier
                )
            }
            Unit
        }
        else -> {
            // This branch also covers every classId not matched above, so its captures must be a
            // String title and a nullable String description.
            val title = captured0 as String
            val description = captured1 as String?
            val modifier = first as Modifier
            renderWith(second) {
                Column(
                    modifier = modifier,
                    verticalArrangement = Arrangement.spacedBy(sdp(6)),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = title,
                        color = Color(0xFF16171A),
                        fontSize = ssp(28),
                        fontWeight = FontWeight.Medium
                    )
                    // The description line is skipped for null, empty or whitespace-only text,
                    // leaving only the title in the Column.
                    if (!description.isNullOrBlank()) {
                        Text(
                            text = description,
                            color = Color(0xFF687382),
                            fontSize = ssp(20)
                        )
                    }
                }
            }
            Unit
        }
    }
    }
}
