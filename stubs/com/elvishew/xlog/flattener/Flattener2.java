// Stand-in for xLog (com.elvishew:xlog), not served by the registry: only the members the app calls.
package com.elvishew.xlog.flattener;

public interface Flattener2 {
    CharSequence flatten(long timeMillis, int logLevel, String tag, String message);
}
