/*
 * Okio sink that copies written bytes into a caller-supplied buffer up to maxBytes, then throws
 * the supplied PreviewLimitReached, so a writer can stop early instead of producing a whole body.
 * close and flush do nothing, and there is no timeout.
 */
package com.selvero.xyxpos.core.network;

import okio.Buffer;
import okio.Sink;
import okio.Timeout;

public final class CoreNetworkRequestBodyPreviewSink implements Sink {
    public final Buffer captured;
    public final PreviewLimitReached limitReached;
    public final long maxBytes;

    public CoreNetworkRequestBodyPreviewSink(long maxBytes, Buffer buffer, PreviewLimitReached previewLimitReached) {
        this.maxBytes = maxBytes;
        this.captured = buffer;
        this.limitReached = previewLimitReached;
    }

    @Override // okio.Sink, java.io.Closeable, java.lang.AutoCloseable
    public final void close() {
    }

    @Override // okio.Sink, java.io.Flushable
    public final void flush() {
    }

    @Override // okio.Sink
    public final Timeout timeout() {
        return Timeout.NONE;
    }

    // Captures at most maxBytes, then signals that the limit was hit.
    @Override // okio.Sink
    public final void write(Buffer buffer, long byteCount) {
        // For example, with a limit of 100, 90 bytes already captured and 30 bytes written, 10
        // bytes are copied and then the sink throws; the partial bytes stay captured.
        long remaining = this.maxBytes - this.captured.size();
        long jMin = Math.min(byteCount, remaining);
        if (jMin > 0) {
            this.captured.write(buffer, jMin);
        }
        if (jMin < byteCount) {
            throw this.limitReached;
        }
    }
}
