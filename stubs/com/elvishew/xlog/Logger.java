// Stand-in for xLog (com.elvishew:xlog), not served by the registry: only the members the app calls.
// The printer and configuration come from XLog's globals, which XLog.tag() hands to the builder.
package com.elvishew.xlog;

import com.elvishew.xlog.printer.Printer;

public class Logger {
    private final String tag;
    private final LogConfiguration logConfiguration;
    private final Printer printer;

    Logger(Builder builder) {
        this.logConfiguration = builder.logConfiguration;
        this.printer = builder.printer;
        String builderTag = builder.tag;
        this.tag = builderTag != null ? builderTag : (logConfiguration != null ? logConfiguration.tag : "X-LOG");
    }

    public void println(int logLevel, String msg) {
        if (logConfiguration != null && !logConfiguration.isLoggable(logLevel)) {
            return;
        }
        if (printer != null) {
            printer.println(logLevel, tag, msg == null ? "null" : msg);
        }
    }

    public void d(String msg) {
        println(LogLevel.DEBUG, msg);
    }

    public void e(String msg) {
        println(LogLevel.ERROR, msg);
    }

    public static class Builder {
        public String tag;
        public LogConfiguration logConfiguration;
        public Printer printer;

        public Builder() {
        }

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        /** Prints this logger's lines to these printers instead of XLog's global ones. */
        public Builder printers(Printer... printers) {
            this.printer = printers.length == 1 ? printers[0] : new com.elvishew.xlog.printer.PrinterSet(printers);
            return this;
        }

        public Logger build() {
            return new Logger(this);
        }
    }
}
