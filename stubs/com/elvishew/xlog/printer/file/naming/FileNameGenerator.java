// Stand-in for xLog (com.elvishew:xlog), not served by the registry: only the members the app calls.
package com.elvishew.xlog.printer.file.naming;

public interface FileNameGenerator {
    boolean isFileNameChangeable();

    String generateFileName(long timestamp);
}
