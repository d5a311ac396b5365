package com.selvero.xyxpos.ordersystem.activation;

import com.selvero.xyxpos.ad.bean.AdFileConfig$$ExternalSyntheticOutline0;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.internal.ContextScope;

import okio._Util;

/**
 * 独立广告初始化使用的协程作用域（SupervisorJob + IO 调度器）。
 */
public abstract class IndependentAdvertisementInitialization {
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings; IO suits blocking work.
     */
    public static final ContextScope scope = AdFileConfig$$ExternalSyntheticOutline0.m("IndependentAdvertisementInitialization", _Util.plus(JobKt.SupervisorJob$default(), Dispatchers.IO));
}
