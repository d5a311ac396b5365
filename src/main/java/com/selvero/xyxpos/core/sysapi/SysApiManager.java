/*
 * Keeps at most one SysApi SDK binding as current and guards every transition with bindLock and
 * the bindingGeneration counter. bind creates a Binding, starts the SDK bind outside the lock, and
 * SysApiListener later marks it connected or retires it. isCurrent, canNotify and getSysApi
 * compare a binding against currentBinding, shouldStayBound and the generation, so bindings and
 * queued tasks from earlier generations are filtered out. closeRetiredBinding unbinds a retired
 * binding once its bind call has returned, and notifyListeners calls the registered list and then
 * the binding's original listener.
 */
package com.selvero.xyxpos.core.sysapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.selvero.xyxpos.core.log.CoreLogger;
import com.fenravel.sdk.sysapi.SysApi;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Binding coordinator for the vendor SysApi service.
 *
 * A single binding generation controls callbacks and reconnects. Late callbacks, queued reconnects,
 * and delayed duplicate bind results are ignored after disconnect or another successful bind.
 * Failures from the SDK, including LinkageError, are logged instead of propagated.
 */
public final class SysApiManager {

    static final String TAG = "SysApiManager";

    /**
     * Published by double-checked locking in getInstance; volatile keeps readers from seeing a
     * partly built manager.
     */
    public static volatile SysApiManager instance;

    /**
     * Read and written under bindLock; null after a disconnect or a failed bind until the next
     * bind.
     */
    public Binding currentBinding;
    /**
     * Iterated by notifyListeners without holding a lock.
     */
    public final CopyOnWriteArrayList<SysApiListener> listeners = new CopyOnWriteArrayList<>();
    public final Context mContext;
    // Creates the SDK instance for each bind attempt.
    public final SysApiSdkFactory sdkFactory;
    public final Object bindLock = new Object();
    /**
     * Runs the delayed reconnect tasks on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by bind; isCurrent, canNotify and getSysApi all return false or null while it is false.
     */
    public boolean shouldStayBound;
    /**
     * Incremented for each new binding, each disconnect and each failed bind; delayed reconnects
     * carry the value they saw.
     */
    public long bindingGeneration;

    interface SysApiSdkFactory {
        SysApi create(Context context);
    }

    public SysApiManager(Context context) {
        mContext = context.getApplicationContext();
        sdkFactory = new SysApiSdkFactory() {

            @Override
            public SysApi create(Context context) {
                return new SysApi(context);
            }
        };
    }

    /**
     * Returns the shared instance.
     * Only the ApplicationContext of the given context is retained.
     */
    public static SysApiManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SysApiManager.class) {
                if (instance == null) {
                    instance = new SysApiManager(context);
                }
            }
        }
        return instance;
    }

    public final void bind(long expectedGeneration, SysApiListener sysApiListener) {
        Binding staleBinding = null;
        Binding binding;
        boolean alreadyRunning;

        synchronized (bindLock) {
            // A negative generation is an explicit bind request.
            // Delayed reconnects pass their captured generation and give up once the
            // generation has moved on or another binding exists.
            if (expectedGeneration >= 0L
                    && (!shouldStayBound || bindingGeneration != expectedGeneration || currentBinding != null)) {
                // For example, a disconnect at generation 5 posts a reconnect with 5; if an
                // explicit bind already made generation 6, the reconnect finds 6 and returns.
                return;
            }
            shouldStayBound = true;
            // Only a stalled unconfirmed bind is retired before the following checks can return.
            if (currentBinding != null && !currentBinding.connected) {
                // An unconfirmed bind gets 5000 ms: started at 10000, a call at 13000 returns, one
                // at 16000 retires it.
                if (SystemClock.elapsedRealtime() - currentBinding.startedAt < 5000L) {
                    return;
                }
                staleBinding = currentBinding;
                staleBinding.retired = true;
                currentBinding = null;
            }

            binding = currentBinding;
            if (binding == null) {
                binding = new Binding(++bindingGeneration,
                        sysApiListener != null ? sysApiListener : staleBinding == null ? null : staleBinding.original);
                currentBinding = binding;
                alreadyRunning = false;
            } else {
                if (!binding.connected) {
                    return;
                }
                // Only a connected current binding reaches here, since an unconnected one either
                // returned or was retired above.
                alreadyRunning = true;
            }
        }

        if (staleBinding != null) {
            Log.w(TAG, "SysApi 绑定未收到连接回调，下一触发重新尝试 generation=" + staleBinding.generation);
            // Runs after the lock is released; it does nothing unless the stale bind call had both
            // started and returned.
            closeRetiredBinding(staleBinding, false);
        }
        if (alreadyRunning) {
            // Reattach the caller to the already-live connection without creating a second bind attempt.
            if (sysApiListener != null && canNotify(binding, binding.generation, true)) {
                try {
                    sysApiListener.onConnectedCallback();
                } catch (RuntimeException exception) {
                    logFailure("callback-connected", binding.generation, null, exception);
                }
            }
            return;
        }

        // create() may throw; the SysApi instance and bind start are then published under the lock.
        try {
            SysApi sdk = sdkFactory.create(mContext);
            synchronized (bindLock) {
                binding.sdk = sdk;
                // The sdk is stored first, but a binding replaced while create ran keeps
                // bindStarted false, so closeRetiredBinding never unbinds it.
                if (!isCurrent(binding)) {
                    return;
                }
                binding.bindStarted = true;
            }
            // Called outside the lock, so the listener's callbacks can reach the manager while
            // this call is still running.
            sdk.bind(new SysApiListener(this, binding));
        } catch (Exception | LinkageError exception) {
            synchronized (bindLock) {
                // Only an unconfirmed current binding is retired; advancing the generation also
                // makes pending reconnects give up.
                if (isCurrent(binding) && !binding.connected) {
                    binding.retired = true;
                    currentBinding = null;
                    bindingGeneration++;
                }
            }
            logFailure("bind", binding.generation, null, exception);
        } finally {
            synchronized (bindLock) {
                // Set on every path before teardown is tried, so a binding retired by a disconnect
                // during sdk.bind, which closeRetiredBinding refused then, is unbound here.
                binding.bindFinished = true;
            }
            closeRetiredBinding(binding, false);
        }
    }

    /**
     * With requireConnected the binding must be current and connected; without it no binding may
     * exist, the state right after a disconnect. Both need an exact generation match.
     */
    public final boolean canNotify(Binding binding, long expectedGeneration, boolean requireConnected) {
        synchronized (bindLock) {
            return shouldStayBound
                    && bindingGeneration == expectedGeneration
                    && (requireConnected ? isCurrent(binding) && binding.connected : currentBinding == null);
        }
    }

    public final void closeRetiredBinding(Binding binding, boolean discardPendingBind) {
        SysApi sdk;
        synchronized (bindLock) {
            // Unbinds only after the bind call started and returned, and only once unless
            // discardPendingBind is true; sdk.unbind then runs outside the lock with its failures
            // logged.
            if (!binding.retired || !binding.bindStarted || !binding.bindFinished
                    || (binding.teardownStarted && !discardPendingBind)) {
                return;
            }
            binding.teardownStarted = true;
            sdk = binding.sdk;
        }
        try {
            sdk.unbind();
        } catch (Exception | LinkageError exception) {
            logFailure("unbind", binding.generation, null, exception);
        }
    }

    /** Returns the SysApi only when its connection callback has established a live binding. */
    public final SysApi getSysApi() {
        synchronized (bindLock) {
            if (!shouldStayBound || currentBinding == null || !currentBinding.connected || currentBinding.retired) {
                return null;
            }
            return currentBinding.sdk;
        }
    }

    public final boolean isCurrent(Binding binding) {
        synchronized (bindLock) {
            return shouldStayBound
                    && currentBinding == binding
                    && !binding.retired
                    && bindingGeneration == binding.generation;
        }
    }

    /**
     * Rethrows a CancellationException as is; an InterruptedException, or any cause while the
     * thread is interrupted, becomes a CancellationException with the cause attached; otherwise
     * returns normally.
     */
    public static void throwIfExecutionCancelled(Throwable cause) throws CancellationException {
        if (cause instanceof CancellationException) {
            throw (CancellationException) cause;
        }
        // Restore the interrupt flag so the cancellation stays observable.
        if (cause instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        if (Thread.currentThread().isInterrupted()) {
            CancellationException cancellation =
                    new CancellationException("SysApi execution interrupted");
            if (cause != null) {
                cancellation.initCause(cause);
            }
            throw cancellation;
        }
    }

    public static void logRetired(Binding binding, String stage, Integer value) {
        Log.i(TAG, "忽略已退休或未连接的 SysApi 回调 generation="
                + binding.generation + ", event=" + stage + ", value=" + value);
    }

    public static void logFailure(String stage, long generation, Integer value, Throwable throwable) {
        String message = "SYSAPI stage=" + stage + ", generation=" + generation + ", value=" + value;
        Log.e(TAG, message);
        StringWriter writer = new StringWriter();
        // CoreLogger gets the message with the full stack trace; the system log gets the one-line
        // message only.
        throwable.printStackTrace(new PrintWriter(writer));
        CoreLogger.INSTANCE.network(TAG, message + '\n' + writer, "", true);
    }

    static void notifyListeners(SysApiManager manager, Binding binding, long expectedGeneration,
            boolean requireConnected, String stage, Integer value, ListenerAction action) {
        // canNotify is rechecked before every callback, so a callback that disconnects or rebinds
        // stops the remaining ones.
        SysApiListener registered = binding.original;
        if (!manager.canNotify(binding, expectedGeneration, requireConnected)) {
            logRetired(binding, stage, value);
            return;
        }
        for (SysApiListener listener : manager.listeners) {
            if (!manager.canNotify(binding, expectedGeneration, requireConnected)) {
                return;
            }
            invokeCallback(binding, listener, stage, value, action);
        }
        if (registered != null) {
            if (!manager.canNotify(binding, expectedGeneration, requireConnected)) {
                return;
            }
            invokeCallback(binding, registered, stage, value, action);
        }
    }

    public static void invokeCallback(Binding binding, SysApiListener listener, String stage,
            Integer value, ListenerAction action) {
        try {
            // Only RuntimeException is caught and logged; an Error from a callback reaches the
            // caller.
            action.invoke(listener);
        } catch (RuntimeException exception) {
            logFailure("callback-" + stage, binding.generation, value, exception);
        }
    }

    /** Connection callbacks of the vendor system API service. */
    public interface SysApiCallback {
        void onConnectedCallback();

        void onDisconnectCallback();
    }

    /** An action run against one listener while notifying. */
    public interface ListenerAction {
        void invoke(SysApiListener target);
    }

    /** Represents one confirmed service connection or one pending bind attempt. */
    public static final class Binding {
        public final long generation;
        /**
         * bind compares this with elapsedRealtime to decide whether an unconfirmed bind has
         * stalled past 5000 ms.
         */
        public final long startedAt = SystemClock.elapsedRealtime();
        /**
         * Caller listener reused by reconnects and notified after the registered list; may be
         * null.
         */
        public final SysApiListener original;
        public SysApi sdk;
        public boolean connected;
        public boolean retired;
        /**
         * bindStarted and bindFinished bracket sdk.bind; closeRetiredBinding needs both before it
         * unbinds and sets teardownStarted.
         */
        public boolean bindStarted;
        public boolean bindFinished;
        public boolean teardownStarted;

        public Binding(long generation, SysApiListener original) {
            this.generation = generation;
            this.original = original;
        }
    }
}
