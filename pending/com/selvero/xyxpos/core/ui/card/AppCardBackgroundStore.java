package com.selvero.xyxpos.core.ui.card;

import android.content.SharedPreferences;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.ReadonlyStateFlow;
import kotlinx.coroutines.flow.StateFlowImpl;

public abstract class AppCardBackgroundStore {
    public static final ReadonlyStateFlow level;
    /**
     * Starts at DEFAULT. Outside code should read the level view rather than write here.
     */
    public static final StateFlowImpl _level = FlowKt.MutableStateFlow(AppCardBackgroundLevel.DEFAULT);
    public static SharedPreferences sharedPreferences;

    static {
        level = new ReadonlyStateFlow(_level);
    }
}
