/*
 * Implements a one-argument function whose behaviour is chosen by kind, reading its four stored
 * values by position. Kind 3 takes a desk-status mutation batch, checks the checkpoint and shop
 * scope, and applies the batch inside a tracked shop transaction. It then returns the count that
 * the apply callback recorded. Kind 4 takes a URL. The manifest URL is answered from a fetched
 * JSON response that is kept in a shared reference, and every other URL is opened through
 * captureSource_openApk using that stored response.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.base.FlowTraceUiLambda
import com.selvero.xyxpos.core.network.CorePublicResource
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskStatusMutationBatch
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotVersion
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.ordersystem.device.captureSourceResponse
import com.selvero.xyxpos.ordersystem.device.captureSource_openApk
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken

import java.io.ByteArrayInputStream

import kotlin.jvm.internal.Ref
import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import org.json.JSONObject

/**
 * Several small callbacks sharing one class; [kind] selects which one [invoke] runs. Kinds
 * constructed: 3 (DeskInfoUtil's batch apply of desk-status mutations in one shop transaction) and
 * 4 (the app-update manifest and package source PosApplication hands the update engine). The other kinds the first commit merged here stand in OrderUtilLambda4SpareBranches
 * (pending/).
 */
class OrderUtilLambda4(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val kind: Int,
) : Function1<Any?, Any?> {

    /**
     * Secondary constructor for kind 4. It stores manifestUrl as first and context as second, the
     * reverse of its parameter order, and invoke's kind 4 branch reads them in that stored order.
     */
    constructor(
        context: DeviceControlRequestContext,
        manifestUrl: String,
        response: Ref.ObjectRef<*>,
        token: SyncLeaderFenceToken,
    ) : this(manifestUrl, context, response, token, 4)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(o: Any?): Any? {
        // Kinds other than 3 and 4 do nothing and return Unit.
        return when (kind) {
            3 -> {
                val database = first as CoreRoomDatabase
                val checkpoint = second as () -> Any?
                val token = third as ShopDataScopeToken
                val version = fourth as TableStatusSnapshotVersion
                val batch = o as DeskStatusMutationBatch
                val mutations = batch.mutations
                val forcedStatuses = batch.forcedStatuses
                // The checkpoint and scope check run before the emptiness test, so even an empty
                // batch is validated before it returns 0.
                checkpoint()
                ShopDataScope.requireUnchanged(token)
                var applied = 0
                if (mutations.isNotEmpty() || forcedStatuses.isNotEmpty()) {
                    // The apply callback fills count during the transaction, and its value is read
                    // only after the transaction and the second round of checks have completed.
                    val count = Ref.IntRef()
                    val applyBatch = DeskInfoUtilLambda1(token, forcedStatuses, mutations, version, database, count, 0)
                    CoreAppUpdateBusinessWork.track(
                        "shop-transaction token=$token database=${System.identityHashCode(database)}",
                        ADManagerUtilLambda10(database, token, checkpoint, applyBatch, 1),
                    )
                    ShopDataScope.requireUnchanged(token)
                    checkpoint()
                    applied = count.element
                }
                applied
            }

            4 -> {
                val context = second as DeviceControlRequestContext
                val manifestUrl = first as String
                val response = third as Ref.ObjectRef<JSONObject?>
                val token = fourth as SyncLeaderFenceToken
                val url = o as String
                // The context is checked before any work and again after the blocking fetch,
                // because the fetch can take a while.
                context.requireCurrent()
                if (url == manifestUrl) {
                    // runBlocking with Dispatchers.IO blocks the calling thread until
                    // captureSourceResponse returns.
                    val json = runBlocking(Dispatchers.IO) { captureSourceResponse(token, context) }
                    context.requireCurrent()
                    val manifest = json.getString("manifest")
                    // The whole JSON is stored so that later non-manifest URLs can pass it to
                    // captureSource_openApk. Before the manifest URL is served, element holds
                    // whatever the caller put there.
                    response.element = json
                    // The resource length is the UTF-8 byte count, not the character count. For
                    // example, a manifest of "é" is 1 character but 2 bytes.
                    val bytes = manifest.toByteArray(Charsets.UTF_8)
                    CorePublicResource(ByteArrayInputStream(bytes), bytes.size.toLong(), FlowTraceUiLambda(5) as () -> Unit)
                } else {
                    // Any other URL goes to captureSource_openApk, starting at offset 0.
                    captureSource_openApk(context, response.element, token, url, 0L, true)
                }
            }

            else -> Unit
        }
    }
}
