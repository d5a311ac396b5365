package com.selvero.xyxpos.core.media;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.functions.Function0;

/**
 * Deadline tasks chosen by classId; 12 (and any other value) is the printer connection timeout:
 * it claims the state (0 running -> 2 timed out) and runs the cancel action, keeping what the action
 * throws for the caller to add as suppressed. A finished block (state 1) leaves it doing nothing.
 */
public final class CoreAdVideoPlayer$$ExternalSyntheticLambda2 implements Runnable {
    public final AtomicInteger state;
    public final Function0 onTimeout;
    public final AtomicReference failure;
    public final int classId;

    public CoreAdVideoPlayer$$ExternalSyntheticLambda2(AtomicInteger state, Function0 onTimeout,
            AtomicReference failure, int classId) {
        this.state = state;
        this.onTimeout = onTimeout;
        this.failure = failure;
        this.classId = classId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void run() {
        if (!state.compareAndSet(0, 2)) {
            return;
        }
        try {
            onTimeout.invoke();
        } catch (Throwable error) {
            failure.set(error);
        }
    }
}
