// Stand-in for xLog (com.elvishew:xlog), not served by the registry: only the members the app calls.
package com.elvishew.xlog.printer.file;

import com.elvishew.xlog.flattener.ClassicFlattener;
import com.elvishew.xlog.flattener.Flattener2;
import com.elvishew.xlog.printer.Printer;
import com.elvishew.xlog.printer.file.backup.BackupStrategy2;
import com.elvishew.xlog.printer.file.backup.FileSizeBackupStrategy2;
import com.elvishew.xlog.printer.file.clean.CleanStrategy;
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator;
import com.elvishew.xlog.printer.file.naming.FileNameGenerator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/** Appends flattened lines to a file in a folder; backs files up and cleans old ones. */
public class FilePrinter implements Printer {
    private final String folderPath;
    private final FileNameGenerator fileNameGenerator;
    private final BackupStrategy2 backupStrategy;
    private final CleanStrategy cleanStrategy;
    private final Flattener2 flattener;
    private String currentFileName;

    FilePrinter(Builder builder) {
        this.folderPath = builder.folderPath;
        this.fileNameGenerator = builder.fileNameGenerator;
        this.backupStrategy = builder.backupStrategy;
        this.cleanStrategy = builder.cleanStrategy;
        this.flattener = builder.flattener;
    }

    public String getFolderPath() {
        return folderPath;
    }

    /**
     * This stub writes each line straight away on the calling thread, opening and closing the file
     * for every line and holding the printer's lock meanwhile, while xLog's FilePrinter hands
     * lines to a background worker thread that keeps the log file open between lines.
     */
    @Override
    public synchronized void println(int logLevel, String tag, String msg) {
        long now = System.currentTimeMillis();
        File folder = new File(folderPath);
        if (!folder.exists() && !folder.mkdirs()) {
            return;
        }
        String fileName = currentFileName;
        if (fileName == null || fileNameGenerator.isFileNameChangeable()) {
            String newName = fileNameGenerator.generateFileName(now);
            if (!newName.equals(fileName)) {
                currentFileName = newName;
                clean(folder);
            }
        }
        File file = new File(folder, currentFileName);
        if (file.exists() && backupStrategy.shouldBackup(file)) {
            backup(folder, file);
        }
        CharSequence line = flattener.flatten(now, logLevel, tag, msg);
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(line.toString());
            writer.write('\n');
        } catch (IOException ignored) {
            // A log line that cannot be written is dropped.
        }
    }

    private void clean(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (cleanStrategy != null && cleanStrategy.shouldClean(file)) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    private void backup(File folder, File file) {
        int max = backupStrategy.getMaxBackupIndex();
        String name = file.getName();
        if (max <= 0) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            return;
        }
        File oldest = new File(folder, backupStrategy.getBackupFileName(max, name));
        //noinspection ResultOfMethodCallIgnored
        oldest.delete();
        for (int index = max - 1; index >= 1; index--) {
            File from = new File(folder, backupStrategy.getBackupFileName(index, name));
            if (from.exists()) {
                //noinspection ResultOfMethodCallIgnored
                from.renameTo(new File(folder, backupStrategy.getBackupFileName(index + 1, name)));
            }
        }
        //noinspection ResultOfMethodCallIgnored
        file.renameTo(new File(folder, backupStrategy.getBackupFileName(1, name)));
    }

    public static class Builder {
        final String folderPath;
        FileNameGenerator fileNameGenerator = new DateFileNameGenerator();
        BackupStrategy2 backupStrategy = new FileSizeBackupStrategy2(1024 * 1024, 1);
        CleanStrategy cleanStrategy;
        Flattener2 flattener = new ClassicFlattener();

        public Builder(String folderPath) {
            this.folderPath = folderPath;
        }

        public Builder fileNameGenerator(FileNameGenerator generator) {
            this.fileNameGenerator = generator;
            return this;
        }

        public Builder backupStrategy(BackupStrategy2 strategy) {
            this.backupStrategy = strategy;
            return this;
        }

        public Builder cleanStrategy(CleanStrategy strategy) {
            this.cleanStrategy = strategy;
            return this;
        }

        public Builder flattener(Flattener2 flattener) {
            this.flattener = flattener;
            return this;
        }

        public FilePrinter build() {
            return new FilePrinter(this);
        }
    }
}
