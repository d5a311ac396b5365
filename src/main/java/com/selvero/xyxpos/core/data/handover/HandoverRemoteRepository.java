/*
 * Holds a lazily created service as a plain Object, built on first access in
 * LazyThreadSafetyMode.NONE, so no locking is used.
 */
package com.selvero.xyxpos.core.data.handover;

import com.selvero.xyxpos.core.base.FlowTraceUiLambda;

import kotlin.LazyThreadSafetyMode;
import kotlin.LazyKt;

/**
 * 交班远程仓库。
 */
public abstract class HandoverRemoteRepository {

    public static final Object apiService$delegate = LazyKt.lazy(
            LazyThreadSafetyMode.NONE,
            new FlowTraceUiLambda(15)
    );
}
