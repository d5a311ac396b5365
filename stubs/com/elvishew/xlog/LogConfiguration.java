// Stand-in for xLog (com.elvishew:xlog), not served by the registry: only the members the app calls.
package com.elvishew.xlog;

public final class LogConfiguration {
    public final int logLevel;
    public final String tag;

    LogConfiguration(Builder builder) {
        this.logLevel = builder.logLevel;
        this.tag = builder.tag;
    }

    public boolean isLoggable(int level) {
        return level >= logLevel;
    }

    public static final class Builder {
        int logLevel = LogLevel.ALL;
        String tag = "X-LOG";

        public Builder logLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public LogConfiguration build() {
            return new LogConfiguration(this);
        }
    }
}
