/*
 * Appends text lines to one metric file and creates its parent directory when needed. Each call
 * opens the file in append mode as UTF-8, writes every string followed by a newline through an 8
 * KiB buffer, and closes the file before returning.
 */
package com.selvero.xyxpos.sync.metrics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import kotlin.io.CloseableKt;
import kotlin.text.Charsets;

public final class LanLinkMetricFile {
    public final File file;

    public LanLinkMetricFile(File file) {
        this.file = file;
    }

    public final void append(List<String> list) throws IOException {
        int i;
        // An empty list returns before the directory check, so no directory or file is created.
        if (list.isEmpty()) {
            return;
        }

        File file = this.file;
        // A path with no directory part has a null parent, which leaves i at 0 and throws.
        File parent = file.getParentFile();

        // The parent directory is either created here or must already exist
        if (parent != null && parent.mkdirs()) {
            i = 1;
        } else {
            File parentDir = file.getParentFile();
            if (parentDir != null && parentDir.isDirectory()) {
                i = 1;
            } else {
                i = 0;
            }
        }

        if (i == 0) {
            throw new IllegalStateException(
                    "LAN 指标目录不可写: " + file.getParentFile());
        }

        // Append mode keeps earlier lines. If opening fails, the IOException is thrown before the
        // try, when there is no writer to close yet.
        OutputStreamWriter closeable = new OutputStreamWriter(new FileOutputStream(file, true), Charsets.UTF_8);

        BufferedWriter bufferedWriter = new BufferedWriter(closeable, 8 * 1024);
        try {
            for (String str : list) {
                bufferedWriter.append(str).append('\n');
            }
        } catch (Throwable e) {
            // On any failure the writer is closed with the original exception kept as primary, and
            // that exception is rethrown. The plain close below therefore runs only after every
            // line was written.
            try {
                throw e;
            } finally {
                CloseableKt.closeFinally(bufferedWriter, e);
            }
        }
        bufferedWriter.close();
    }
}
