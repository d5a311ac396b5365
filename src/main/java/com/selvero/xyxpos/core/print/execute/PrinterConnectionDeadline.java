/*
 * Runs a block under a 30-second deadline. run schedules a task on a one-thread scheduler, then
 * invokes the block on the caller's thread. The shared AtomicInteger settles by compare-and-set
 * whether the block finished or the deadline claimed it. The AtomicReference may hold a throwable,
 * which is attached to the resulting timeout.
 */
package com.selvero.xyxpos.core.print.execute;

import com.selvero.xyxpos.core.media.CoreAdVideoPlayer$$ExternalSyntheticLambda2;
import com.selvero.xyxpos.sync.core.LanDeviceMembership$$ExternalSyntheticLambda0;

import java.net.SocketTimeoutException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.functions.Function0;

public abstract class PrinterConnectionDeadline {

    public static final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1, new LanDeviceMembership$$ExternalSyntheticLambda0(2));

    public static void run(Function0 onTimeout, Function0 block) {
        try {
            // State: 0 = running, 1 = finished, 2 = timed out.
            final AtomicInteger atomicInteger = new AtomicInteger(0);
            final AtomicReference atomicReference = new AtomicReference();
            // The task receives the state, onTimeout and the error reference, so it can flag the
            // timeout.
            Future schedule = scheduler.schedule(new CoreAdVideoPlayer$$ExternalSyntheticLambda2(atomicInteger, onTimeout, atomicReference, 12), 30000L, TimeUnit.MILLISECONDS);
            try {
                block.invoke();
                // A state other than 0 here means the deadline won, so even a normal return
                // surfaces as SocketTimeoutException.
                if (!atomicInteger.compareAndSet(0, 1)) {
                    throw new SocketTimeoutException();
                }
            } catch (Exception e) {
                // Cancellation always propagates as is and is never turned into a timeout.
                if (e instanceof CancellationException) {
                    throw e;
                }
                // Winning the 0-to-1 swap means the failure came before the deadline, so the
                // original exception stays.
                if (atomicInteger.compareAndSet(0, 1)) {
                    throw e;
                }
                if (atomicInteger.get() != 2) {
                    throw e;
                }
                // Only state 2 converts the failure into a timeout: the block's exception becomes
                // the cause, and any stored throwable is suppressed.
                SocketTimeoutException socketTimeoutException = new SocketTimeoutException();
                socketTimeoutException.initCause(e);
                Throwable timeoutError = (Throwable) atomicReference.get();
                if (timeoutError != null) {
                    socketTimeoutException.addSuppressed(timeoutError);
                }
                throw socketTimeoutException;
            } finally {
                // Moves the state off 0 on every exit path, cancels the task without interrupting
                // it, and purges cancelled tasks from the queue.
                atomicInteger.compareAndSet(0, 1);
                schedule.cancel(false);
                scheduler.purge();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
