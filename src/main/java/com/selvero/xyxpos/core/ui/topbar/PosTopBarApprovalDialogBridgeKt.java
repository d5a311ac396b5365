/*
 * Declares a static composition local for an order batch approval requester; composables outside
 * any provider get the value from a CoreUiDispatchAction created with 18, and a new provided value
 * recomposes all provided content.
 */
package com.selvero.xyxpos.core.ui.topbar;

import androidx.compose.runtime.StaticProvidableCompositionLocal;

import com.selvero.xyxpos.core.ui.CoreUiDispatchAction;

public abstract class PosTopBarApprovalDialogBridgeKt {
    public static final StaticProvidableCompositionLocal LocalOrderBatchApprovalRequester;

    static {
        CoreUiDispatchAction defaultFactory = new CoreUiDispatchAction(18);
        LocalOrderBatchApprovalRequester = new StaticProvidableCompositionLocal(defaultFactory);
    }
}
