/*
 * Holds one ComposableLambdaImpl, built once at class load around a lambda from OrderUtil, so
 * every reader of the field gets the same instance.
 */
package com.selvero.xyxpos.ordersystem;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

import com.selvero.xyxpos.core.util.OrderUtil$$ExternalSyntheticLambda2;

/**
 * 缓存可复用的 Compose lambda 实例。
 */
public abstract class ComposableSingletons$PosApplicationKt {
    public static final ComposableLambdaImpl _lambda$_1796306376 = new ComposableLambdaImpl(-1796306376, false, new OrderUtil$$ExternalSyntheticLambda2(1));
}
