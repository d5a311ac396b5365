/*
 * Supplies an xlog file backup strategy whose two limits come from public mutable fields, so
 * callers set both before xlog asks the strategy about a file.
 */
package com.selvero.xyxpos.setting;

import com.elvishew.xlog.printer.file.backup.BackupStrategy2;

import java.io.File;

/**
 * 基于 xlog 文件备份策略的实现：备份文件名为 {@code fileName.bak.N}，
 * 最大备份序号取 {@link #consecutiveTapCount}，文件长度超过 {@link #lastTapElapsedMillis} 时触发备份。
 */
public final class BusinessDataResetAccessController implements BackupStrategy2 {
    /**
     * Both fields start at zero; until assigned, the max backup index is 0 and any file longer
     * than 0 bytes triggers a backup.
     */
    public int consecutiveTapCount;
    public long lastTapElapsedMillis;

    /** 最大备份序号。 */
    @Override
    public int getMaxBackupIndex() {
        return consecutiveTapCount;
    }

    @Override
    public String getBackupFileName(int index, String fileName) {
        return fileName + ".bak." + index;
    }

    /** 文件长度超过阈值时触发备份。 */
    @Override
    public boolean shouldBackup(File file) {
        // File.length() counts bytes, so a threshold of 1024 backs up from 1025 bytes on; a
        // missing file reports length 0.
        return file.length() > lastTapElapsedMillis;
    }
}
