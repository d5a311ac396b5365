/*
 * Returns a DeviceTypePendingBatch for one preference key and the serials of the shop's foreign
 * devices. A batch already pending in the preferences is returned untouched. Otherwise an editor
 * is opened and a new batch is staged. If opening the editor throws, an unavailable batch carrying
 * the exception is returned instead. The value callback runs once on either non-pending path,
 * before the batch call, and never when a pending batch is found. Each DeviceTypePendingBatch call
 * is limited to ten seconds by withTimeout.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.pickup.read
import android.content.Context
import android.content.SharedPreferences
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskPayloadParser
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.desk.DeskViewPublicationStore
import com.selvero.xyxpos.core.data.order.DeskOpeningCommand
import com.selvero.xyxpos.core.data.order.DeskOpeningRejectedException
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotAuthority
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotVersion
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncIsolatedRecordsException
import com.selvero.xyxpos.core.device.foreignSns
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.util.DeskInfoUtil
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.core.util.executeDeskEditing
import com.selvero.xyxpos.ordersystem.device.DeviceTypePendingBatch
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

// A member of OrderSyncTaskServiceInitialize30.kt of the first commit that nothing calls, word for word;
// it calls DeviceTypePendingBatch.read/unavailable/stage, which no file of this build holds.


internal suspend fun OrderSyncTaskService.syncDeskStatusPreferences(
    context: Context,
    sharedPreferences: SharedPreferences,
    key: String,
    value: () -> Unit,
    scopeToken: ShopDataScopeToken
): DeviceTypePendingBatch? {
    // Serials are taken for the token's shop and passed unchanged to every batch call below.
    val sns = context.foreignSns(scopeToken.shopId)
    // A batch that is already pending is returned as it is.
    val pendingBatch: DeviceTypePendingBatch? = withTimeout(10000L) {
        // withTimeout throws TimeoutCancellationException after 10 000 ms; it does not return
        // null.
        DeviceTypePendingBatch.read(sharedPreferences, key, sns)
    }
    if (pendingBatch != null) return pendingBatch
    val editor = try {
        sharedPreferences.edit()
    } catch (e: Exception) {
        // Cancellation is rethrown so that it is not turned into an unavailable batch.
        if (e is CancellationException) throw e
        // On the failure path the callback still runs before the unavailable batch is built.
        value.invoke()
        return withTimeout(10000L) {
            DeviceTypePendingBatch.unavailable(key, sns, e)
        }
    }
    // Runs after the editor is obtained and before staging.
    value.invoke()
    return withTimeout(10000L) {
        DeviceTypePendingBatch.stage(editor, key, sns)
    }
}
