/*
 * Pairs a snapshot part with the suspending callback that reads and publishes that part. Both
 * fields are final and are set only by the constructor.
 */
package com.selvero.xyxpos.setting;

import com.selvero.xyxpos.setting.bean.SettingLocalSnapshotPart;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

/**
 * 本地快照局部刷新指令。
 */
public final class SettingLocalSnapshotRead {
    @NotNull
    public final SettingLocalSnapshotPart part;
    /**
     * Has the Kotlin suspend-function shape with no arguments: callers pass a Continuation and get
     * back Unit or the coroutine suspension marker.
     */
    @NotNull
    public final Function1<? super Continuation<? super Unit>, ?> readAndPublish;

    public SettingLocalSnapshotRead(
            @NotNull SettingLocalSnapshotPart part,
            @NotNull Function1<? super Continuation<? super Unit>, ?> readAndPublish
    ) {
        this.part = part;
        this.readAndPublish = readAndPublish;
    }

}
