/*
 * Keeps the current font scale level in a state flow that starts at DEFAULT and exposes it
 * read-only as level; setLevel publishes a new value and then, when sharedPreferences has been
 * assigned, saves its storageValue under "font_scale_level".
 */
package com.selvero.xyxpos.core.ui.font;

import android.content.SharedPreferences;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public abstract class AppFontScaleStore {

    public static SharedPreferences sharedPreferences;

    public static final MutableStateFlow<AppFontScaleLevel> _level;

    public static final StateFlow<AppFontScaleLevel> level;

    static {
        MutableStateFlow<AppFontScaleLevel> mutableLevel = StateFlowKt.MutableStateFlow(AppFontScaleLevel.DEFAULT);
        _level = mutableLevel;
        level = FlowKt.asStateFlow(mutableLevel);
    }

    public static void setLevel(AppFontScaleLevel level) {
        // The flow is updated before the null check, so observers see the new level even when
        // nothing is persisted; apply writes the preference asynchronously.
        _level.setValue(level);
        SharedPreferences preferences = sharedPreferences;
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
            SharedPreferences.Editor putString = editor.putString("font_scale_level", level.storageValue);
            if (putString != null) {
                putString.apply();
            }
        }
    }
}
