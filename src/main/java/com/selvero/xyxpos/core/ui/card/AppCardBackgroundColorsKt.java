/*
 * Static composition local for the card background level, defaulting to the value from
 * CoreUiDispatchAction(12).
 */
package com.selvero.xyxpos.core.ui.card;

import androidx.compose.runtime.StaticProvidableCompositionLocal;

import com.selvero.xyxpos.core.ui.CoreUiDispatchAction;

public abstract class AppCardBackgroundColorsKt {
    public static final StaticProvidableCompositionLocal LocalAppCardBackgroundLevel = new StaticProvidableCompositionLocal(new CoreUiDispatchAction(12));
}
