/*
 * Holds only a lazy value. It is created once, on first access and under a lock, by the
 * FlowTraceUiLambda initializer.
 */
package com.selvero.xyxpos.core.data.member;

import com.selvero.xyxpos.core.base.FlowTraceUiLambda;

import kotlin.SynchronizedLazyImpl;
import kotlin.text.AppHexFormatKt;

public abstract class MemberPromotionRepository {
    public static final SynchronizedLazyImpl apiService$delegate = AppHexFormatKt.lazy(new FlowTraceUiLambda(19));
}
