/*
 * A single-argument function object with two behaviours, selected by classId. In case 0, container
 * must be a LifecycleRegistry: a ScannerFocusLifecycleObserver is registered on it, the input
 * owner is synced once, and a dispose object holding the registry and observer is returned. In
 * every other case, the receiver must be a LazyListIntervalContent: one header item keyed "all" is
 * added, then one item per entry of the container map. The shared state is handed to both the
 * observer and the row lambdas.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleRegistry

import com.selvero.xyxpos.ad.ui.AdBannerContentOnDispose
import com.selvero.xyxpos.ordersystem.PosApplicationLambda
import com.selvero.xyxpos.pos.diningqueue.DiningQueueSeatLambda
import com.selvero.xyxpos.pos.diningqueue.DiningQueueSeatItemLambda
import com.selvero.xyxpos.setting.SettingRowsItemsLambda

class ManagedScannerFocusOrSeatRow(
    private val container: Any,
    private val data: Any,
    private val enabled: Boolean,
    private val state: MutableState<Boolean>,
    private val classId : Int
) : Function1<Any, Any> {
    /**
     * The receiver is read only in the list branch; case 0 works from the constructor fields
     * alone.
     */
    override fun invoke(receiver: Any): Any {
        when(classId){
            0-> {
                // 生命周期变化时同步扫码输入归属，释放时由返回的对象移除监听
                val lifecycleRegistry = container as LifecycleRegistry
                val obs: LifecycleEventObserver = ScannerFocusLifecycleObserver(
                    data, enabled, lifecycleRegistry, state
                )
                lifecycleRegistry.addObserver(obs)
                // The same update that the observer runs on each lifecycle event is also run here
                // once, right after registration.
                `managedScannerInputFocus$updateInputOwner`(data, enabled, lifecycleRegistry, state)
                return AdBannerContentOnDispose(
                    lifecycleRegistry,
                    obs,
                    data,
                    5
                )
            }
            else->{
                // Any classId other than 0 lands here, so container must be a Map and data a List,
                // or these casts throw.
                val dataListMap = container as Map<*, *>
                val flatTabMap = data as List<String>
                val lambda = DiningQueueSeatLambda(
                    flatTabMap,
                    enabled,
                    state
                )
                (receiver as LazyListIntervalContent).item(
                    key = "all",
                    content = ComposableLambdaImpl(1350209853, true, lambda)
                )
                // The map entries are copied into a list once, so the key, content type and item
                // content all index the same order. For a map with 3 entries, items asks for
                // indices 0 to 2, and each index reads entries[index].
                val entries = dataListMap.entries.toList()
                val keySelector = PosApplicationLambda(19)
                // Lazy list keys must be unique, so the keys produced for entries must differ from
                // one another and from "all".
                val itemKey: (index: Int) -> Any = {
                    keySelector(entries[it])
                }
                val itemContent1 = DiningQueueSeatItemLambda(
                    list = entries,
                    enabled = enabled,
                    selectedSeat = state,
                    classId = 0
                )
                (receiver as LazyListIntervalContent).items(
                    count = entries.size,
                    key = itemKey,
                    contentType = SettingRowsItemsLambda(4, entries),
                    itemContent = ComposableLambdaImpl(-632812321, true, itemContent1)
                )
                // Unlike case 0, this branch returns Unit rather than an object to dispose.
                return Unit
            }
        }
    }

}
