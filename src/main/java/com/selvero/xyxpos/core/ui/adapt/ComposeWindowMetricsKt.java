/*
 * Declares a static composition local for window metrics, defaulting to the value from
 * CoreUiDispatchAction(6).
 */
package com.selvero.xyxpos.core.ui.adapt;

import androidx.compose.runtime.StaticProvidableCompositionLocal;

import com.selvero.xyxpos.core.ui.CoreUiDispatchAction;

public abstract class ComposeWindowMetricsKt {
    public static final StaticProvidableCompositionLocal LocalComposeWindowMetrics = new StaticProvidableCompositionLocal(new CoreUiDispatchAction(6));
}
