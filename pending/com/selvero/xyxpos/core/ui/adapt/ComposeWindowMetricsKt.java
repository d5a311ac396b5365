package com.selvero.xyxpos.core.ui.adapt;

import androidx.compose.runtime.StaticProvidableCompositionLocal;

import com.selvero.xyxpos.core.util.OrderUtilDispatchAction;

public abstract class ComposeWindowMetricsKt {
    /**
     * Static local: replacing the provided value recomposes everything beneath the provider.
     */
    public static final StaticProvidableCompositionLocal LocalComposeWindowMetrics = new StaticProvidableCompositionLocal(new OrderUtilDispatchAction(6));
}
