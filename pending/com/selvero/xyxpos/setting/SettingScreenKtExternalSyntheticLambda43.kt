@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

/*
 * Groups fourteen unrelated three-argument bodies under one class, chosen by id, so each branch
 * casts its arguments to the types it needs and a wrong type fails with ClassCastException.
 * Branches 0, 4 and 5 turn an option or a card style into display text. Branches 1 to 3, 6 to 8,
 * 10 and 11 are composable slots for titles, an empty-printer view, minus and plus signs and
 * button labels, and branch 9 draws the printer beep card. Branch 12 tests whether a peer's ready
 * snapshot still lacks an event, and the last branch persists a KDS order event as a reliable
 * business message.
 */
package com.selvero.xyxpos.setting

import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.core.view.WindowInsetsControllerCompat
import com.selvero.xyxpos.core.ui.Impl23
import androidx.startup.StartupException

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.kds.KdsNotice
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt
import com.selvero.xyxpos.core.ui.card.AppMenuCardStyle
import com.selvero.xyxpos.core.ui.widght.CoreEmptyViewKt
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.SettingOptionUiState
import com.selvero.xyxpos.setting.dialog.PrinterReceiptBasicInfoContentKt
import com.selvero.xyxpos.sync.message.BusinessMessageManager
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.recovery.ReplicaSnapshotDelivery

import okhttp3.internal.http2.ErrorCode

import okio._Util

/** Three-argument lambda bodies of the setting screen and sync code, selected by [id]. */
class `SettingScreenKt$$ExternalSyntheticLambda43`(
    private val id: Int
) : Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(o: Any?, o1: Any?, o2: Any?): Any? {
        when (id) {
            0 -> {
                val option = o as SettingOptionUiState
                val composer = o1 as ComposerImpl
                // The label is read inside its own replace group, and end(false) closes that group
                // before returning so the group start and end stay paired.
                composer.startReplaceGroup(-1360320785)
                val label = option.label
                composer.end(false)
                return label
            }
            1 -> {
                val composer = o1 as ComposerImpl
                val changed = o2 as Int
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    // Branches 1 and 2 compose the same thing: each calls the same helper with 8,
                    // Modifier and the composer.
                    ErrorCode.EnumUnboxingLocalUtility.m(8, composer, Modifier.Companion, composer)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            2 -> {
                val composer = o1 as ComposerImpl
                val changed = o2 as Int
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    ErrorCode.EnumUnboxingLocalUtility.m(8, composer, Modifier.Companion, composer)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            3 -> {
                val composer = o1 as ComposerImpl
                val changed = o2 as Int
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    // Shows the table-clear string as a group title, resolving it from resources
                    // on each composition.
                    SettingScreenKt.SettingGroupTitle(
                        Impl23.stringResource(R.string.setting_table_clear, composer),
                        null, null, null, false, composer, 0, 30
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            4 -> {
                val option = o as SettingOptionUiState
                val composer = o1 as ComposerImpl
                // Same label read as branch 0, under a different group key.
                composer.startReplaceGroup(637435795)
                val label = option.label
                composer.end(false)
                return label
            }
            5 -> {
                val style = o as AppMenuCardStyle
                val composer = o1 as ComposerImpl
                composer.startReplaceGroup(55697302)
                // Maps the style's ordinal to a string: 0 is default, 1 is white and 2 is
                // gradient. Any other ordinal throws StartupException, so a new AppMenuCardStyle
                // needs a case here.
                val resId = when (style.ordinal) {
                    0 -> R.string.setting_default
                    1 -> R.string.setting_menu_style_white
                    2 -> R.string.setting_menu_style_gradient
                    else -> throw StartupException(false)
                }
                val text = Impl23.stringResource(resId, composer)
                composer.end(false)
                return text
            }
            6 -> {
                val composer = o1 as ComposerImpl
                val changed = o2 as Int
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    // Fills the width and sets a minimum height of sdp(220) for the empty view.
                    val modifier = SizeKt.`heightIn_VpY3zN4$default`(
                        SizeKt.fillMaxWidth(Modifier.Companion, 1.0f),
                        ComposeAutoSizeKt.sdp(220, composer), 0.0f, 2
                    )
                    val title = Impl23.stringResource(
                        R.string.setting_no_printing_equipment_yet, composer
                    )
                    val description = Impl23.stringResource(
                        R.string.setting_there_are_currently_no_printing_devices_to_choose_from, composer
                    )
                    val imageSize = ComposeAutoSizeKt.sdp(110, composer)
                    // The empty view gets the title, the description and an image size of sdp(110)
                    // wrapped as Dp, with zeros passed for the remaining numeric and colour
                    // arguments.
                    CoreEmptyViewKt.CoreEmptyView_CmfH_40(
                        modifier, title, description, 0, Dp(imageSize), 0L, 0L, composer, 0, 4024
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            7 -> {
                val composer = o1 as ComposerImpl
                val changed = o2 as Int
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    // The minus sign is U+2212 rather than a hyphen. It shares ssp(24) with the
                    // plus branch below, so the two signs match in size.
                    TextKt.Text__4IGK_g(
                        "\u2212", null, 0L, ComposeAutoSizeKt.ssp(24, composer), null, null, 0L, null,
                        0L, 0, false, 0, 0, null, composer, 6, 0, 131062
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            8 -> {
                val composer = o1 as ComposerImpl
                val changed = o2 as Int
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    TextKt.Text__4IGK_g(
                        "+", null, 0L, ComposeAutoSizeKt.ssp(24, composer), null, null, 0L, null, 0L, 0,
                        false, 0, 0, null, composer, 6, 0, 131062
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            9 -> {
                val cardModifier = o as Modifier
                val composer = o1 as ComposerImpl
                var changed = o2 as Int
                // When bits 1 and 2 are both clear, the caller has not said whether cardModifier
                // changed, so the composer is asked: it adds 4 if the modifier differs from the
                // last composition and 2 if it does not.
                if ((changed and 6) == 0) {
                    changed = changed or if (composer.changed(cardModifier)) 4 else 2
                }
                // Example: changed = 16 with an unchanged modifier becomes 18, and 18 and 0x13 =
                // 18, so the body is skipped. A changed modifier gives 20, and 20 and 0x13 = 16,
                // so the body runs.
                if (composer.shouldExecute((changed and 0x13) != 18, changed and 1)) {
                    // Only bits 1 to 3 (changed and 0xe) are forwarded, which carries the
                    // modifier's change state into PrinterBeepCard.
                    PrinterReceiptBasicInfoContentKt.PrinterBeepCard(cardModifier, composer, changed and 0xe)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            10 -> {
                val composer = o1 as ComposerImpl
                val changed = o2 as Int
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    // The cancel label uses ssp(24) and medium weight, while the browse label in
                    // the next branch uses ssp(22) and an explicit colour.
                    _Util.CoreActionButtonText_KZUGpVw(
                        Impl23.stringResource(R.string.core_common_cancel, composer),
                        null, 0L, ComposeAutoSizeKt.ssp(24, composer), 0L, FontWeight.Medium, 0, 0, false,
                        null, composer, 196608, 982
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            11 -> {
                val composer = o1 as ComposerImpl
                val changed = o2 as Int
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    _Util.CoreActionButtonText_KZUGpVw(
                        Impl23.stringResource(R.string.setting_background_browse, composer),
                        null, ColorKt.Color(4290200064L), ComposeAutoSizeKt.ssp(22, composer), 0L, null, 0,
                        0, false, null, composer, 384, 1010
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            12 -> {
                val peer = o as String
                val token = o1 as ShopDataScopeToken
                val eventId = o2 as String
                // True when the peer has a ready snapshot for this token that does not yet cover the event.
                val ready = ReplicaSnapshotDelivery.ready[peer]
                // A peer with no entry in ReplicaSnapshotDelivery.ready yields false, and so does
                // a snapshot taken for a different token.
                return ready != null && ready.token == token && !ready.covered.contains(eventId)
            }
            else -> {
                val database = o as CoreRoomDatabase
                val notice = o1 as KdsNotice
                val token = o2 as ShopDataScopeToken
                val businessMessageManager = OrderSyncTaskService.businessMessageManager
                val eventId = notice.eventId
                val payload = notice.encode()
                val orderId = notice.orderId
                val shopId = token.shopId
                // The version is read through MasterDataVersionStore for this database and token
                // and stored on the message.
                val version = MasterDataVersionStore.requestVersion(database, token)
                // The notice's eventId fills two argument slots of buildMessage, alongside the
                // encoded notice as payload, its orderId and the token's shopId.
                // persistReliableMessage then stores the message in the database under the same
                // token.
                businessMessageManager.persistReliableMessage(
                    database,
                    BusinessMessageManager.`buildMessage$default`(
                        businessMessageManager,
                        BusinessMessageType.KDS_ORDER_EVENT, eventId, payload, orderId, null, eventId, null, shopId,
                        version, 1488
                    ),
                    token
                )
                return Unit
            }
        }
    }
}
