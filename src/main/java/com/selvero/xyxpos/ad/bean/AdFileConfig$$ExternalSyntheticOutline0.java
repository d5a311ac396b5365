package com.selvero.xyxpos.ad.bean;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineName;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.internal.ContextScope;

/** Shared helpers outlined from several classes. */
public final class AdFileConfig$$ExternalSyntheticOutline0 {
    private AdFileConfig$$ExternalSyntheticOutline0() {
    }

    /** A coroutine scope on {@code context} whose coroutines carry {@code name}. */
    public static ContextScope m(String name, CoroutineContext context) {
        return (ContextScope) CoroutineScopeKt.CoroutineScope(context.plus(new CoroutineName(name)));
    }

    /** One step of a field-by-field hash: {@code (accumulated + hash of value) * factor}. */
    public static int scaledHash(Object value, int accumulated, int factor) {
        return (accumulated + (value == null ? 0 : value.hashCode())) * factor;
    }
}
