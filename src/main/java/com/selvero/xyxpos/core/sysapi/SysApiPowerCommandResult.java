package com.selvero.xyxpos.core.sysapi;

/** Outcome of a power command: completion, timeout, interruption, exit code and error text. */
public final class SysApiPowerCommandResult {
    public final boolean completed;
    public final boolean timedOut;
    public final boolean interrupted;
    public final int exitCode;
    public final String errorText;

    public SysApiPowerCommandResult(boolean completed, boolean timedOut, boolean interrupted,
            int exitCode, String errorText) {
        this.completed = completed;
        this.timedOut = timedOut;
        this.interrupted = interrupted;
        this.exitCode = exitCode;
        // A null error text is stored as empty, so errorText is never null.
        this.errorText = errorText == null ? "" : errorText;
    }
}
