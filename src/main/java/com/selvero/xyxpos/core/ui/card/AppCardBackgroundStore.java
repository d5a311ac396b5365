/*
 * Holds the app-wide card background level in a MutableStateFlow that starts at DEFAULT and is
 * exposed read-only as level. It also keeps a static SharedPreferences reference.
 */
package com.selvero.xyxpos.core.ui.card;

import android.content.SharedPreferences;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public abstract class AppCardBackgroundStore {
    public static final StateFlow<AppCardBackgroundLevel> level;
    public static final MutableStateFlow<AppCardBackgroundLevel> _level = StateFlowKt.MutableStateFlow(AppCardBackgroundLevel.DEFAULT);
    /**
     * Static, and null until some caller assigns it.
     */
    public static SharedPreferences sharedPreferences;

    static {
        // Readers get a view that cannot change the value; writes go through _level.
        level = FlowKt.asStateFlow(_level);
    }
}
