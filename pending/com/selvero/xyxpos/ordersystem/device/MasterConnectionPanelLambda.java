/*
 * Composable restart callback that calls MasterConnectionPanel again with the state, two flags and
 * two callbacks it captured when it was built. Compose calls invoke with a composer and a
 * changed-flags value. invoke ignores the second argument and returns Unit.
 */
package com.selvero.xyxpos.ordersystem.device;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;

import com.selvero.xyxpos.core.device.CoreMasterConnectionState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class MasterConnectionPanelLambda implements Function2 {
    public final CoreMasterConnectionState state;
    public final boolean flag1;
    public final boolean flag2;
    public final Function0 onPrimary;
    public final Function0 onSecondary;
    public final int classId;
    /**
     * Stores classId and the five panel inputs in final fields, so every later invoke renders with
     * the same captured values.
     */
    public MasterConnectionPanelLambda(CoreMasterConnectionState state, boolean flag1, boolean flag2, Function0 onPrimary, Function0 onSecondary, int unusedFlags, int classId) {
        this.classId = classId;
        this.state = state;
        this.flag1 = flag1;
        this.flag2 = flag2;
        this.onPrimary = onPrimary;
        this.onSecondary = onSecondary;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (classId) {
            case 0: {
                // The composer arrives as the first Function2 argument. Any value that is not a
                // ComposerImpl fails this cast with a ClassCastException before the panel is
                // drawn.
                DeviceRemoteInfoKt.MasterConnectionPanel(state, flag1, flag2, onPrimary, onSecondary, (ComposerImpl) obj, AnchoredGroupPath.updateChangedFlags(1));
                return Unit.INSTANCE;
            }
            case 1: {
                DeviceRemoteInfoKt.MasterConnectionPanel(state, flag1, flag2, onPrimary, onSecondary, (ComposerImpl) obj, AnchoredGroupPath.updateChangedFlags(1));
                return Unit.INSTANCE;
            }
            default: {
                DeviceRemoteInfoKt.MasterConnectionPanel(state, flag1, flag2, onPrimary, onSecondary, (ComposerImpl) obj, AnchoredGroupPath.updateChangedFlags(1));
                return Unit.INSTANCE;
            }
        }
    }
}
