package com.selvero.xyxpos.core.ui.topbar

import androidx.compose.runtime.ProvidableCompositionLocal

/**
 * Kotlin face of [PosTopBarApprovalDialogBridgeKt.LocalOrderBatchApprovalRequester]: the same
 * local. It holds the page's "open the approval dialog for this batch detail id" request, or null
 * where no page provides one.
 */
@Suppress("UNCHECKED_CAST")
val LocalOrderBatchApprovalRequester: ProvidableCompositionLocal<((Long) -> Unit)?>
    get() = PosTopBarApprovalDialogBridgeKt.LocalOrderBatchApprovalRequester as ProvidableCompositionLocal<((Long) -> Unit)?>
