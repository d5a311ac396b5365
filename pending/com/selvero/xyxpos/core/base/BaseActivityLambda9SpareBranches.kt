/*
 * Dispatches one function object over sixteen bodies picked by an integer id: fifteen small
 * composable contents and one database write. Each composable body casts the single captured value
 * to the type it expects and draws from it. They cover window metrics around the activity screen,
 * an advertisement file sync status, avatar text, button labels, list placeholders and settings
 * page titles. The write body appends a dining queue change as a reliable business message inside
 * a transaction the caller already holds. It stamps that message with the local leader fence and a
 * per-shop sequence kept in the key-value table. A captured value of the wrong type fails with
 * ClassCastException when its body runs.
 */
package com.selvero.xyxpos.core.base

import com.selvero.xyxpos.core.ui.button.CoreActionButtonText
import android.content.res.Configuration
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.ad.bean.AdFileSyncUiState
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueChange
import com.selvero.xyxpos.core.ui.adapt.ComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.authorization.CoreStaffAuthorizationUserUiState
import com.selvero.xyxpos.core.ui.device.CoreMasterConnectionWindowDialog
import com.selvero.xyxpos.core.ui.device.CoreMasterConnectionWindowModel
import com.selvero.xyxpos.core.ui.dialog.CoreDialogAction
import com.selvero.xyxpos.login.LoginUserUiState
import com.selvero.xyxpos.ordersystem.activation.ActivationUiState
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.ordersystem.ui.PermissionUiState
import com.selvero.xyxpos.pos.diningqueue.DiningQueuePageState
import com.selvero.xyxpos.pos.diningqueue.QueueColumnLabels
import com.selvero.xyxpos.setting.SettingPageTitle
import com.selvero.xyxpos.setting.bean.AboutSettingPageUiState
import com.selvero.xyxpos.setting.bean.CashDrawerSettingPageUiState
import com.selvero.xyxpos.setting.bean.DeviceListSettingPageUiState
import com.selvero.xyxpos.setting.bean.GeneralSettingPageUiState
import com.selvero.xyxpos.setting.bean.SettingDeviceGroupUiState
import com.selvero.xyxpos.setting.bean.SettingShopDevicePageUiState
import com.selvero.xyxpos.setting.component.SettingPlaceholderCard
import com.selvero.xyxpos.sync.message.BusinessMessageManager
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

/** Runs [content] with the composer and change flags that Compose passes as the second and third arguments. */
@Suppress("UNCHECKED_CAST")
private fun <S> composeWith(scope: Any?, composer: Any?, changed: Any?, content: @Composable (S) -> Unit) {
    (content as (S, Composer, Int) -> Unit)(scope as S, composer as Composer, changed as Int)
}

/**
 * Full first-commit copy of [BaseActivityLambda9] with every kind; only the dining-queue write is
 * constructed in this build, and it stands in BaseActivityLambda9.
 *
 * One function object stands in for many lambdas. classId picks the body, and captured holds the
 * single value that body reads. Ids 0–14 are composable content called with (scope, composer,
 * changed). Any other id is the dining-queue write, called with (database, scope token, change).
 */
class BaseActivityLambda9SpareBranches(
    private val captured: Any,
    private val classId: Int,
) : (Any?, Any?, Any?) -> Any? {
    /**
     * classId is fixed per instance, so one instance always runs the same body. For ids 0 to 14
     * the three parameters are scope, composer and change flags; for any other id they are
     * database, token and change.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? = when (classId) {
        0 -> composeWith<BoxWithConstraintsScope>(p1, p2, p3) { scope ->
            @Suppress("UNCHECKED_CAST")
            val activity = captured as BaseActivity
        // Orientation is read from the activity's current resources configuration.
        val configuration = activity.resources.configuration
        // Keyed only on the box's maximum width and height, so the metrics, including the portrait
        // flag read at that moment, are rebuilt only when the available size changes.
        val metrics = remember(scope.maxWidth, scope.maxHeight) {
            ComposeWindowMetrics(
                scope.maxWidth,
                scope.maxHeight,
                configuration.orientation == Configuration.ORIENTATION_PORTRAIT,
            )
        }
        // Both the window metrics and the activity's flow trace are provided around ScreenContent,
        // so everything it draws can read them.
        CompositionLocalProvider(
            LocalComposeWindowMetrics provides metrics,
            LocalFlowTrace provides activity.flowTrace,
        ) {
            activity.ScreenContent()
        }
        }
        1 -> composeWith<ColumnScope>(p1, p2, p3) {
            @Suppress("UNCHECKED_CAST")
            val state = captured as AdFileSyncUiState
        // A failed sync uses its own text colour, distinct from normal progress messages; the
        // message is resolved during composition.
        Text(
            text = state.message.resolve(),
            color = if (state.failed) Color(0xFFC62828) else Color(0xFF374151),
            fontSize = 20.ssp,
        )
        // The progress bar appears only when progressPercent is non-null, and its value is read
        // through the lambda when the indicator draws.
        state.progressPercent?.let { progress ->
            LinearProgressIndicator(
                progress = { progress.toFloat() },
                modifier = Modifier
                    .width(404.sdp)
                    .height(8.sdp)
                    .clip(RoundedCornerShape(4.sdp)),
            )
        }
        // The secondary line is skipped when the resolved progress text is blank, so empty or
        // whitespace-only text draws nothing.
        state.progressText.resolve().takeIf { it.isNotBlank() }?.let { progressText ->
            Text(
                text = progressText,
                color = Color(0xFF5B6472),
                fontSize = 16.ssp,
            )
        }
        }
        2 -> composeWith<BoxScope>(p1, p2, p3) { scope ->
            @Suppress("UNCHECKED_CAST")
            val state = captured as CoreStaffAuthorizationUserUiState
        // Blank avatar text falls back to the first character of the name. For avatarText "" and
        // name "AB" the circle shows "A", and an empty name gives empty text.
        Text(
            text = state.avatarText.ifBlank { state.name.take(1) },
            modifier = with(scope) { Modifier.align(Alignment.Center) },
            color = Color.White,
            fontSize = 28.ssp,
            fontWeight = FontWeight.Bold,
        )
        }
        3 -> composeWith<BoxWithConstraintsScope>(p1, p2, p3) { scope ->
            @Suppress("UNCHECKED_CAST")
            val state = captured as MutableState<CoreMasterConnectionWindowModel?>
        // Unlike id 0, the portrait flag is null here, and the metrics follow only the box's
        // maximum size.
        val metrics = remember(scope.maxWidth, scope.maxHeight) {
            ComposeWindowMetrics(scope.maxWidth, scope.maxHeight, null)
        }
        CompositionLocalProvider(LocalComposeWindowMetrics provides metrics) {
            // The dialog receives the MutableState itself rather than its current value.
            CoreMasterConnectionWindowDialog(state)
        }
        }
        4 -> composeWith<RowScope>(p1, p2, p3) {
            @Suppress("UNCHECKED_CAST")
            val action = captured as CoreDialogAction
        CoreActionButtonText(action.text, fontSize = 24.ssp)
        }
        5 -> composeWith<BoxScope>(p1, p2, p3) { scope ->
            @Suppress("UNCHECKED_CAST")
            val state = captured as LoginUserUiState
        Text(
            text = state.avatarText,
            modifier = with(scope) { Modifier.align(Alignment.Center) },
            color = Color.White,
            fontSize = 56.ssp,
            fontWeight = FontWeight.Bold,
        )
        }
        6 -> composeWith<RowScope>(p1, p2, p3) {
            @Suppress("UNCHECKED_CAST")
            val state = captured as ActivationUiState
        // canContinue selects the continue label; otherwise the retry label is shown.
        CoreActionButtonText(
            stringResource(if (state.canContinue) R.string.activation_continue else R.string.activation_retry),
            fontSize = 20.ssp,
        )
        }
        7 -> composeWith<RowScope>(p1, p2, p3) {
            @Suppress("UNCHECKED_CAST")
            val state = captured as PermissionUiState
        // A granted permission shows the manage label, and an ungranted one shows the grant label.
        CoreActionButtonText(
            stringResource(if (state.granted) R.string.permission_manage else R.string.permission_grant),
            fontSize = 18.ssp,
        )
        }
        8 -> composeWith<LazyItemScope>(p1, p2, p3) {
            @Suppress("UNCHECKED_CAST")
            val state = captured as DiningQueuePageState
        // History mode passes 30.sdp, and the live queue passes 18.sdp.
        QueueColumnLabels(
            if (state.history) 30.sdp else 18.sdp,
        )
        }
        9 -> composeWith<LazyItemScope>(p1, p2, p3) {
            @Suppress("UNCHECKED_CAST")
            val state = captured as SettingShopDevicePageUiState
        // A null error message becomes an empty description, so the card still renders with only
        // its title.
        SettingPlaceholderCard(
            title = stringResource(R.string.setting_device_list_loading_failed),
            description = state.errorMessage.orEmpty(),
        )
        }
        10 -> composeWith<LazyItemScope>(p1, p2, p3) {
            @Suppress("UNCHECKED_CAST")
            val state = captured as DeviceListSettingPageUiState
        // The same placeholder as id 9, fed from loadErrorMessage of the device list state.
        SettingPlaceholderCard(
            title = stringResource(R.string.setting_device_list_loading_failed),
            description = state.loadErrorMessage.orEmpty(),
        )
        }
        11 -> composeWith<LazyItemScope>(p1, p2, p3) {
            @Suppress("UNCHECKED_CAST")
            val state = captured as SettingDeviceGroupUiState
        // Here the state's empty text is the title and the fixed no-devices hint is the
        // description; a null empty text gives a blank title.
        SettingPlaceholderCard(
            title = state.emptyText.orEmpty(),
            description = stringResource(R.string.setting_ui_no_devices_add_one_from_the_top_right),
        )
        }
        12 -> composeWith<LazyItemScope>(p1, p2, p3) {
            @Suppress("UNCHECKED_CAST")
            val state = captured as AboutSettingPageUiState
        // Ids 12 to 14 differ only in the state type they cast to; each shows that state's title.
        SettingPageTitle(state.title)
        }
        13 -> composeWith<LazyItemScope>(p1, p2, p3) {
            @Suppress("UNCHECKED_CAST")
            val state = captured as GeneralSettingPageUiState
        SettingPageTitle(state.title)
        }
        14 -> composeWith<LazyItemScope>(p1, p2, p3) {
            @Suppress("UNCHECKED_CAST")
            val state = captured as CashDrawerSettingPageUiState
        SettingPageTitle(state.title)
        }
        else -> {
            // Must run inside an open database transaction for the fenced shop. The clock bump and
            // the message persist happen in that same transaction, so they commit or roll back
            // together with the caller's work.
            @Suppress("UNCHECKED_CAST")
            val manager = captured as BusinessMessageManager
        val database = p1 as CoreRoomDatabase
        val expectedScopeToken = p2 as ShopDataScopeToken
        val payload = p3 as DiningQueueChange
        val shopId = expectedScopeToken.shopId
        // Both the sync manager and its current local leader fence must exist; otherwise
        // requireNotNull throws IllegalArgumentException before anything is written.
        val fence = requireNotNull(requireNotNull(OrderSyncTaskService.syncManager).currentLocalLeaderFenceToken())
        // Throws IllegalStateException if the fence belongs to a different shop than the token or
        // no transaction is open; nothing has been written at this point.
        check(fence.shopId == shopId && database.inTransaction())
        // One clock key per shop, so sequences of different shops never share a counter.
        val clockKey = "dining_queue:$shopId:clock"
        val dao = database.coreKeyValueDao()
        // A missing row counts as 0, so a shop's first change gets 1, and a stored "41" gives 42.
        // addExact throws ArithmeticException instead of wrapping at Long.MAX_VALUE. A stored
        // value that is not a number fails in toLong with NumberFormatException.
        val nextSequence = Math.addExact(
            dao.getByKey(clockKey)?.value?.toLong() ?: 0L,
            1L,
        )
        // The counter is written before the message is built, so the stored counter and the
        // message carrying that sequence share the transaction.
        dao.insertOrReplace(
            CoreKeyValueEntity(
                key = clockKey,
                value = nextSequence.toString(),
            ),
        )
        // The JSON body carries the fence, the new sequence and the change. The message is tied to
        // the token's shop through both expectedShopId and expectedShopToken.
        manager.persistReliableMessage(
            database = database,
            message = manager.buildMessage(
                type = BusinessMessageType.DINING_QUEUE_CHANGED,
                body = JSON.toJSONString(
                    mapOf(
                        "fence" to fence,
                        "sequence" to nextSequence,
                        "change" to payload,
                    ),
                ),
                expectedShopId = shopId,
            ),
            expectedShopToken = expectedScopeToken,
        )
        // This body yields Unit, so callers get no value back from it.
        Unit
        }
    }
}
