/*
 * Two functions fill a dialog's state off the main thread. The first merges repository areas with
 * the stored snapshot. The second waits for one frame, then uses only the snapshot's source areas.
 */
package com.selvero.xyxpos.setting.dialog

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProduceStateScope<TableDisplayAreaDialogData?>.loadTableDisplayAreaData(
    context: Context,
) {
    value = withContext(Dispatchers.IO) {
        val snapshot = TableSettingsStore.readSnapshot(context)
        // Repository areas come first, so distinctBy keeps their copy when an id repeats. Areas
        // with no sort go last: sorts 2, null, 1 end up as 1, 2, null.
        val areas = (TableRepository(context).getTableAreas().areas.orEmpty() +
            snapshot.sourceAreas +
            snapshot.selectedAreas)
            .distinctBy { it.id }
            .sortedBy { area -> area.sort ?: Int.MAX_VALUE }
        TableDisplayAreaDialogData(
            areas = areas,
            showAllAreas = snapshot.showAllAreas
        )
    }
}

suspend fun ProduceStateScope<TableDisplayAreaDialogData?>.loadTableDisplayAreaDataAfterFrame(
    context: Context,
) {
    // Wait for the first frame before loading
    withFrameNanos { }
    value = withContext(Dispatchers.IO) {
        val snapshot = TableSettingsStore.readSnapshot(context)
        TableDisplayAreaDialogData(
            areas = snapshot.sourceAreas,
            showAllAreas = snapshot.showAllAreas
        )
    }
}
