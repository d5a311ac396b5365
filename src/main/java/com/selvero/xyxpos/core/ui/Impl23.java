package com.selvero.xyxpos.core.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.res.StringResources_androidKt;

/**
 * String resources read by screens that call with an explicit composer (the shrinker had merged
 * this into {@code WindowInsetsControllerCompat.Impl23}).
 */
public final class Impl23 {
    private Impl23() {
    }

    /** The string of {@code id} in the composition's current configuration. */
    public static String stringResource(int id, Composer composer) {
        return StringResources_androidKt.stringResource(id, composer, 0);
    }
}
