/*
 * Combines a DeviceDeactivationScope with a snapshot of DeviceBindingStore's completed assignment
 * revision, taken at construction. requireAssignmentUnchanged throws CancellationException once
 * the store's revision differs from that snapshot. commit wraps an action together with this scope
 * and runs it under the binding's generation. publish places one commit before the binding's
 * publish and one after it.
 */
package com.selvero.xyxpos.ordersystem.device;

import com.selvero.xyxpos.core.base.FlowTraceUiLambda;
import com.selvero.xyxpos.core.data.shop.ShopDataScope;
import com.selvero.xyxpos.setting.SettingActivityExternalSyntheticLambda13;

import java.util.concurrent.CancellationException;

import kotlin.jvm.functions.Function0;

/** 首次激活期间的作用域：同时校验绑定 generation 与设备用途分配版本。 */
public final class DeviceFreshActivationScope {
    public final DeviceDeactivationScope binding;
    public long assignmentRevision;
    /** True while this scope publishes its own binding write, whose change notification it takes as its own. */
    private boolean publishing;

    public DeviceFreshActivationScope(long generation) {
        binding = new DeviceDeactivationScope(generation);
        assignmentRevision = DeviceBindingStore.INSTANCE.getCompletedAssignmentRevision();
    }

    public final void requireAssignmentUnchanged() {
        long currentRevision = DeviceBindingStore.INSTANCE.getCompletedAssignmentRevision();
        // While publishing, the snapshot follows the store, so no mismatch can be raised. With a
        // snapshot of 3 and a store revision of 4, the check throws outside publishing; inside it,
        // the snapshot becomes 4 instead.
        if (publishing) {
            assignmentRevision = currentRevision;
        }
        if (currentRevision != assignmentRevision) {
            throw new CancellationException(
                    "设备用途已完成新分配，取消旧初始化 generation=" + binding.generation
                            + " expectedAssignment=" + assignmentRevision
                            + " currentAssignment=" + currentRevision);
        }
    }

    public final Object commit(Function0 action) {
        SettingActivityExternalSyntheticLambda13 guarded = new SettingActivityExternalSyntheticLambda13(this, 6, action);
        return ShopDataScope.INSTANCE.withActiveBindingGeneration(binding.generation, guarded);
    }

    /**
     * The finally block clears publishing even when binding.publish throws. Any failure, including
     * one from the first commit, runs one more commit, and that commit's own exception would
     * replace the original.
     */
    public final void publish(Function0 action) {
        try {
            commit(new FlowTraceUiLambda(5));
            publishing = true;
            try {
                binding.publish(action);
            } finally {
                publishing = false;
            }
            commit(new FlowTraceUiLambda(5));
        } catch (Exception failure) {
            commit(new FlowTraceUiLambda(5));
            throw failure;
        }
    }
}
