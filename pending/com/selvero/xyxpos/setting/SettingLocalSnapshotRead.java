package com.selvero.xyxpos.setting;

import com.selvero.xyxpos.core.diningqueue.DiningQueueRepository$write$3;
import com.selvero.xyxpos.setting.bean.SettingLocalSnapshotPart;

import org.jetbrains.annotations.NotNull;

/**
 * 本地快照局部刷新指令。
 */
public final class SettingLocalSnapshotRead {
    @NotNull
    public final SettingLocalSnapshotPart part;
    @NotNull
    public final DiningQueueRepository$write$3 readAndPublish;

    /**
     * Both fields are final and set once here. The NotNull annotations mark that neither may be
     * null.
     */
    public SettingLocalSnapshotRead(
            @NotNull SettingLocalSnapshotPart part,
            @NotNull DiningQueueRepository$write$3 readAndPublish
    ) {
        this.part = part;
        this.readAndPublish = readAndPublish;
    }

}
