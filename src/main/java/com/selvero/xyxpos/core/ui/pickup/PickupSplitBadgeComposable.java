/*
 * Holds a count, a long value, a Modifier and creation-time flags, and replays them into
 * PickupBoardKt.PickupSplitBadge_3IgeMak each time it is invoked with a Composer, returning Unit.
 */
package com.selvero.xyxpos.core.ui.pickup;

import com.selvero.xyxpos.core.ui.AnchoredGroupPath;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PickupSplitBadgeComposable implements Function2 {
    public final int count;
    public final Modifier modifier;
    public final int changedFlags;
    public final long value;

    public PickupSplitBadgeComposable(int count, long value, Modifier modifier, int changedFlags) {
        this.count = count;
        this.value = value;
        this.modifier = modifier;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        Composer composerImpl = (Composer)composer;
        // Bit 0 is set before updateChangedFlags, so stored flags of 4 are passed on as 5.
        int updatedFlags = AnchoredGroupPath.updateChangedFlags(this.changedFlags | 1);
        int count = this.count;
        long value = this.value;
        Modifier modifier = this.modifier;
        PickupBoardKt.PickupSplitBadge_3IgeMak(count, value, modifier, composerImpl, updatedFlags);
        return Unit.INSTANCE;
    }
}
