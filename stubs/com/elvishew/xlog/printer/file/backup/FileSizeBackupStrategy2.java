// Stand-in for xLog (com.elvishew:xlog), not served by the registry: only the members the app calls.
package com.elvishew.xlog.printer.file.backup;

import java.io.File;

/** Backs a log file up once it reaches the given size, keeping at most maxBackupIndex backups. */
public class FileSizeBackupStrategy2 implements BackupStrategy2 {
    private final long maxSize;
    private final int maxBackupIndex;

    public FileSizeBackupStrategy2(long maxSize, int maxBackupIndex) {
        this.maxSize = maxSize;
        this.maxBackupIndex = maxBackupIndex;
    }

    @Override
    public int getMaxBackupIndex() {
        return maxBackupIndex;
    }

    @Override
    public String getBackupFileName(int index, String fileName) {
        return fileName + ".bak." + index;
    }

    @Override
    public boolean shouldBackup(File file) {
        return file.length() >= maxSize;
    }
}
