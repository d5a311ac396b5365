/*
 * Guards publication of a shop binding with a generation counter. publishBindingChecked takes the
 * write lock, rejects a caller whose expected generation is stale, runs the publish step, may
 * advance the generation, and hands the generation to a callback. withCurrentGeneration runs a
 * block under the read lock of the same ReentrantReadWriteLock, so a block never runs while a
 * publication holds the write lock. Each advance is serialized on its own monitor.
 */
package com.selvero.xyxpos.core.data.shop;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ShopBindingGenerationCoordinator {


    public final ReentrantReadWriteLock.ReadLock generationReadLock;


    public final ReentrantReadWriteLock.WriteLock bindingWriteLock;


    public final Object publishedIdentityLock;


    /**
     * Volatile so that threads reading it outside the locks still see the latest advance.
     */
    public volatile long generation;


    public ShopBindingGenerationCoordinator() {
        ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        generationReadLock = lock.readLock();
        bindingWriteLock = lock.writeLock();
        publishedIdentityLock = new Object();
        generation = 0L;
    }

    /** Advances the generation, wrapping to 0 after Long.MAX_VALUE. */
    public final void advancePublishedGeneration() {
        synchronized (publishedIdentityLock) {
            // Example: at Long.MAX_VALUE the next value is 0 instead of overflowing to
            // Long.MIN_VALUE.
            generation = generation == Long.MAX_VALUE ? 0L : generation + 1L;
        }
    }

    public final Object publishBindingChecked(long expectedGeneration, Function0 publish, Function0 shouldAdvance,
            Function1 onPublished) {
        bindingWriteLock.lock();
        try {
            // Example: expected 4 while current is 5 throws IllegalStateException carrying both
            // numbers, and publish is never invoked.
            if (generation != expectedGeneration) {
                String message = "\u5e97\u94fa\u7ed1\u5b9a\u4ee3\u9645\u5df2\u53d8\u5316\uff0c\u62d2\u7edd\u53d1\u5e03\u65e7\u7ed1\u5b9a\uff1aexpected="
                        + expectedGeneration + ", current=" + generation;
                throw new IllegalStateException(message);
            }
            publish.invoke();
            // shouldAdvance must return a non-null Boolean, because the result is cast and unboxed
            // here.
            if ((Boolean) shouldAdvance.invoke()) {
                advancePublishedGeneration();
            }
            // The callback sees the generation after any advance; for example, expected 4 plus an
            // advance passes 5.
            return onPublished.invoke(generation);
        } finally {
            bindingWriteLock.unlock();
        }
    }

    public final <T> T withCurrentGeneration(Function1<? super Long, ? extends T> block) {
        // A failed tryLock falls back to a blocking lock, so the block always runs holding the
        // read lock.
        if (!generationReadLock.tryLock()) {
            generationReadLock.lock();
        }
        try {
            return block.invoke(generation);
        } finally {
            generationReadLock.unlock();
        }
    }
}
