/*
 * Holds only a lazy value. It is created once, on first access and under a lock, by the
 * FlowTraceUiLambda initializer.
 */
package com.selvero.xyxpos.core.data.member;

import com.selvero.xyxpos.core.base.FlowTraceUiLambda;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class MemberPromotionRepository {
    public static final Lazy apiService$delegate = LazyKt.lazy(new FlowTraceUiLambda(19));

    /** The member API the lazy value holds (created on first call). */
    public static MemberApiService getApiService() {
        return (MemberApiService) apiService$delegate.getValue();
    }
}
