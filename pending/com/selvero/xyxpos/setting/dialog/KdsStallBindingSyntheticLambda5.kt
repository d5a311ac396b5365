@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.`Recomposer$writeObserverOf$1`
import androidx.compose.runtime.internal.ComposableLambdaImpl
import com.selvero.xyxpos.setting.SettingRowsInlinedItemsIndexed
import com.selvero.xyxpos.setting.SettingScreenSyntheticLambda3
import kotlinx.coroutines.android.`HandlerContext$scheduleResumeAfterDelay$1`

/**
 * Lazy list content; [classId] 0 lists the stations, otherwise the printer devices
 * with a placeholder item when there are none.
 */
class KdsStallBindingSyntheticLambda5(
    @JvmField val items: List<*>,
    @JvmField val selectedIds: MutableState<*>,
    @JvmField val classId: Int
) : Function1<Any?, Any?> {
    override fun invoke(scope: Any?): Any? {
        val content = scope as LazyListIntervalContent
        when (classId) {
            0 -> {
                // Station rows are keyed through the selector, so rows keep their state when
                // stations move. A content type per index lets rows be reused.
                val keySelector = SettingScreenSyntheticLambda3(20)
                val list = items
                val size = list.size
                val keyOf = `Recomposer$writeObserverOf$1`(keySelector, 28, list)
                val contentTypeOf = SettingRowsInlinedItemsIndexed(11, list)
                val itemContent = PrinterPrintPolicyDialogInlinedItems(list, selectedIds, 1)
                // All rows share one composable lambda key; the item index picks the station and
                // its selection state.
                content.items(size, keyOf, contentTypeOf, ComposableLambdaImpl(-632812321, true, itemContent))
                return Unit
            }
            else -> {
                val list = items
                // With no devices, a single placeholder item under the fixed key
                // printer_device_empty is added, so the list is never blank.
                if (list.isEmpty()) {
                    LazyListIntervalContent.`item$default`(
                        content,
                        "printer_device_empty",
                        PrinterConfigDialogKt.printerDeviceEmptyItem
                    )
                } else {
                    val keySelector = SettingScreenSyntheticLambda3(22)
                    val size = list.size
                    val keyOf = `HandlerContext$scheduleResumeAfterDelay$1`(keySelector, 1, list)
                    val contentTypeOf = SettingRowsInlinedItemsIndexed(12, list)
                    // classId 2 of the item content renders device rows against the same
                    // selectedIds state.
                    val itemContent = PrinterPrintPolicyDialogInlinedItems(list, selectedIds, 2)
                    content.items(size, keyOf, contentTypeOf, ComposableLambdaImpl(-632812321, true, itemContent))
                }
                return Unit
            }
        }
    }
}
