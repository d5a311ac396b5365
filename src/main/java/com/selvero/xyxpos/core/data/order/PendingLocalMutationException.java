/*
 * An IOException whose message is one of two fixed codes, chosen by whether local saving failed.
 */
package com.selvero.xyxpos.core.data.order;

import java.io.IOException;

/**
 * 本地业务变更仍在进行中，或本地保存失败时抛出。
 */
public final class PendingLocalMutationException extends IOException {
    // 对应带默认参数的构造：defaults 的第 1 位置位时不带 cause
    public PendingLocalMutationException(IllegalStateException cause, int defaults) {
        // Always passes false here, so this path yields the BUSINESS_UPDATE_IN_PROGRESS message.
        this((defaults & 1) != 0 ? null : cause, false);
    }

    public PendingLocalMutationException(Throwable cause, boolean localSaveFailed) {
        super(localSaveFailed ? "BUSINESS_LOCAL_SAVE_FAILED" : "BUSINESS_UPDATE_IN_PROGRESS", cause);
    };
}
