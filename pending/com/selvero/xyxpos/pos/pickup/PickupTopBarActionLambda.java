package com.selvero.xyxpos.pos.pickup;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import okio._Util;

/**
 * The changed argument is accepted but not stored.
 */
public final class PickupTopBarActionLambda implements Function2 {
    public final int iconRes;
    public final String label;
    public final long tint;
    public final Function0 onClick;
    public final int defaultMask;

    public PickupTopBarActionLambda(int iconResId, int changed, int defaultMask, long tint, String text, Function0 onClick) {
        this.iconRes = iconResId;
        this.label = text;
        this.tint = tint;
        this.onClick = onClick;
        this.defaultMask = defaultMask;
    }

    /**
     * Change bits are always rebuilt from 1, while defaultMask is forwarded. Argument order must
     * match the callee: icon, flags, mask, tint, composer, label, click.
     */
    @Override
    public final Object invoke(Object arg1, Object arg2) {
        _Util.PickupTopBarAction_cf5BqRc(
                this.iconRes,
                AnchoredGroupPath.updateChangedFlags(1),
                this.defaultMask,
                this.tint,
                (ComposerImpl) arg1,
                this.label,
                this.onClick);
        return Unit.INSTANCE;
    }
}
