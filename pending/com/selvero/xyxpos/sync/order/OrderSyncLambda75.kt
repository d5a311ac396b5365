/*
 * Packs eight unrelated parameterless bodies into one invokable object: each branch casts primary,
 * secondary and tertiary to the types it expects and reads flag, so fields of the wrong class make
 * its casts fail. The bodies cover fence-token checks, a batch count, a goods-order transaction
 * followed by a cache refresh, a language change, pickup-screen dialog state, activation and
 * unbind preferences, and a select-all toggle for table areas. Only branch 2 returns a real value,
 * the goods list; the others return Unit.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.AndroidPaint
import com.selvero.xyxpos.core.base.BaseActivityExternalSyntheticLambda5
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.goods.GoodsInventoryLambda8
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.pickup.PickupLayout
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.preference.CorePreferenceCache
import com.selvero.xyxpos.core.ui.pickup.updatePickupScreenSettingsDialog
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import kotlin.jvm.internal.Ref
import retrofit2.SyncLocalConfigPrefs
import java.util.concurrent.CancellationException

/**
 * Shared holder for several small parameterless bodies; [classId] selects which one runs.
 */
class OrderSyncLambda75(
    val primary: Any?,
    val flag: Boolean,
    val secondary: Any?,
    val tertiary: Any?,
    val classId: Int,
) : () -> Any? {
    /**
     * Fixes classId at 2 and maps the arguments to the fields branch 2 reads: the coordinator sn
     * goes to primary, the scope to secondary and the list to tertiary, while shouldPersist
     * becomes flag.
     */
    constructor(currentCoordinatorSn: String, authoritativeGoodsOrder: List<Int>, shouldPersist: Boolean, scope: ShopDataScopeToken) : this(
        currentCoordinatorSn,
        shouldPersist,
        scope,
        authoritativeGoodsOrder,
        2,
    )

    /**
     * Takes flag first and otherwise fills the same fields; classId is passed through unchanged.
     */
    constructor(flag: Boolean, primary: Any?, secondary: Any?, tertiary: Any?, classId: Int) : this(
        primary,
        flag,
        secondary,
        tertiary,
        classId,
    )

    /**
     * Any classId other than 0 to 6 falls through to the select-all branch at the end.
     */
    override fun invoke(): Any? = when (classId) {
        0 -> {
            val fenceToken = primary as SyncLeaderFenceToken
            val scope = secondary as ShopDataScopeToken
            val manager = tertiary as MasterSlaveSyncManager
            // With flag set, the token must equal the display-source fence token; otherwise it
            // must equal the role coordinator token. A mismatch makes check throw
            // IllegalStateException.
            check((if (flag) manager.currentDisplaySourceFenceToken() else manager.currentRoleCoordinatorToken()) == fenceToken)
            // With flag false, the scope's authority mode must also be REMOTE_AUTHORITY; with flag
            // true this check is skipped.
            check(flag || OrderSyncTaskService.resolveOrderMutationAuthority(scope) == OrderMutationAuthorityMode.REMOTE_AUTHORITY)
            Unit
        }
        1 -> {
            // The count is written into this IntRef rather than returned, because the branch
            // itself yields Unit.
            val totalBatches = primary as Ref.IntRef
            val paint = secondary as AndroidPaint
            val block = tertiary as () -> Any?
            totalBatches.element = if (flag) {
                (
                    ConfirmedLocalMutation.withPendingRowsProtected(
                        paint.internalPaint as CoreRoomDatabase,
                        paint.internalShader as ShopDataScopeToken,
                        block,
                    ) as Number
                ).toInt()
            } else {
                (block() as Number).toInt()
            }
            Unit
        }
        2 -> {
            val currentCoordinatorSn = primary as String
            val authoritativeGoodsOrder = tertiary as List<Int>
            val scope = secondary as ShopDataScopeToken
            // The Room transaction must yield a Pair: first is the goods list and second is a
            // Boolean that asks for the lock-occupancy cache refresh.
            val result = CoreDatabaseManager.getDatabase().runInTransaction(
                GoodsInventoryLambda8(scope.shopId, currentCoordinatorSn, authoritativeGoodsOrder, flag),
            ) as Pair<*, *>
            val goods = result.first as List<*>
            if (result.second as Boolean) {
                try {
                    // The refresh runs after the transaction has returned. Any failure other than
                    // cancellation is only logged, so the goods list is still returned.
                    GoodsInventoryManager.refreshLockOccupancyCache(CoreDatabaseManager.getDatabase(), scope)
                } catch (e: Throwable) {
                    // Cancellation is rethrown so it keeps propagating instead of being logged as
                    // a cache failure.
                    if (e is CancellationException) throw e
                    CoreLogger.e(
                        "GoodsInv",
                        "inventory lock cache publication failed shopId=${scope.shopId} generation=${scope.generation}",
                        e,
                    )
                }
            }
            goods
        }
        3 -> {
            val context = primary as Context
            val language = secondary as AppLanguage
            val onLanguageChanged = tertiary as (AppLanguage) -> Unit
            // flag only controls whether LanguageManager applies the language; the callback fires
            // in both cases.
            if (flag) LanguageManager.applyLanguageInternal(context, language, true)
            onLanguageChanged.invoke(language)
            Unit
        }
        4 -> {
            val layout = primary as PickupLayout
            val dialog = secondary as MutableState<PickupScreenConfig?>
            val deviceSnTouched = tertiary as MutableState<Boolean>
            // With flag false, the dialog state is left untouched.
            if (flag) {
                updatePickupScreenSettingsDialog(
                    dialog,
                    deviceSnTouched,
                    BaseActivityExternalSyntheticLambda5(layout, 15),
                )
            }
            Unit
        }
        5 -> {
            val screen = primary as PickupScreenConfig
            val expandedScreenSns = secondary as MutableState<Set<Any?>>
            val dialog = tertiary as MutableState<PickupScreenConfig?>
            // flag set removes the sn and flag clear adds it; for example, {A} with sn B and flag
            // clear becomes {A, B}, and removing an absent sn leaves the set unchanged. The dialog
            // is then closed.
            expandedScreenSns.value = if (flag) expandedScreenSns.value - screen.sn else expandedScreenSns.value + screen.sn
            dialog.value = null
            Unit
        }
        6 -> {
            val context = primary as Context
            val masterSn = secondary as Long?
            val deviceSn = tertiary as Long?
            val savedCommitted = CorePreferenceCache.saveCachedActivationStatusCommitted(context, false)
            // The activation status is committed first, so a failed commit throws before any
            // unbind preferences are touched.
            check(savedCommitted)
            if (flag) {
                val prefs = SyncLocalConfigPrefs(context)
                // masterSn is required only on the unbind path; when it is null, requireNotNull
                // throws IllegalArgumentException.
                requireNotNull(masterSn)
                check(prefs.clearForDeviceUnbind(masterSn))
                if (deviceSn != null) {
                    // A null deviceSn skips the per-device keys, and zero or a negative value
                    // throws.
                    require(deviceSn > 0)
                    val editor = (prefs.`this$0` as SharedPreferences).edit()
                        .remove(SyncLocalConfigPrefs.masterSnKey(deviceSn))
                        .remove(SyncLocalConfigPrefs.masterSinceKey(deviceSn))
                        .remove(SyncLocalConfigPrefs.pendingKey(deviceSn))
                    // commit writes synchronously and returns false on failure, which check turns
                    // into an exception.
                    val cleared = editor.commit()
                    check(cleared)
                }
            }
            Unit
        }
        else -> {
            val allIds = primary as LinkedHashSet<Int>
            val dismissAsSelectAll = secondary as (TableDisplayAreaSettings) -> Unit
            val selectAll: State<Boolean> = tertiary as MutableState<Boolean>
            if (!flag) {
                // If select-all is currently on, an empty set is sent; otherwise every id is sent.
                // Nothing is sent when flag is set.
                val selected = if (selectAll.value) emptySet<Int>() else allIds
                dismissAsSelectAll.invoke(TableDisplayAreaSettings(selected))
            }
            Unit
        }
    }
}
