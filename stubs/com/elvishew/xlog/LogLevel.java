// Stand-in for xLog (com.elvishew:xlog), not served by the registry: only the members the app calls.
package com.elvishew.xlog;

public final class LogLevel {
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ALL = Integer.MIN_VALUE;
    public static final int NONE = Integer.MAX_VALUE;

    private LogLevel() {
    }

    public static String getLevelName(int logLevel) {
        switch (logLevel) {
            case VERBOSE: return "VERBOSE";
            case DEBUG: return "DEBUG";
            case INFO: return "INFO";
            case WARN: return "WARN";
            case ERROR: return "ERROR";
            default:
                return logLevel < VERBOSE ? "VERBOSE-" + (VERBOSE - logLevel) : "ERROR+" + (logLevel - ERROR);
        }
    }
}
