package com.selvero.xyxpos.sync.core;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factories chosen by classId; 2 (and any other value) makes the daemon thread of the
 * printer connection deadline scheduler.
 */
public final class LanDeviceMembership$$ExternalSyntheticLambda0 implements ThreadFactory {
    public final int classId;

    public LanDeviceMembership$$ExternalSyntheticLambda0(int classId) {
        this.classId = classId;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "printer-connection-deadline");
        // A daemon thread does not keep the process alive for a pending deadline.
        thread.setDaemon(true);
        return thread;
    }
}
