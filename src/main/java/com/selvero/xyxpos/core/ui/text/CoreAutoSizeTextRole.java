/*
 * Gives each text role a maximum design size in sp, from 32 for TITLE down to 16 for SUPPORTING.
 */
package com.selvero.xyxpos.core.ui.text;

public enum CoreAutoSizeTextRole {
    TITLE(32.0f),
    SECONDARY_TITLE(24.0f),
    BODY(20.0f),
    SUPPORTING(16.0f),
    ACTION(24.0f);

    public final float maximumDesignSp;

    CoreAutoSizeTextRole(float maximumDesignSp) {
        this.maximumDesignSp = maximumDesignSp;
    }
}
