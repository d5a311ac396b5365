package com.selvero.xyxpos.core.data.handover;

import com.selvero.xyxpos.core.base.FlowTraceUiKt$$ExternalSyntheticLambda0;

import kotlin.LazyThreadSafetyMode;
import kotlin.text.AppHexFormatKt;

/**
 * 交班远程仓库。
 */
public abstract class HandoverRemoteRepository {

    /**
     * NONE mode skips locking; concurrent first access can build the instance twice.
     */
    public static final Object apiService$delegate = AppHexFormatKt.lazy(
            LazyThreadSafetyMode.NONE,
            new FlowTraceUiKt$$ExternalSyntheticLambda0(15)
    );
}
