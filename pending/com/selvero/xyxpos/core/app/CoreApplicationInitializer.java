package com.selvero.xyxpos.core.app;

import com.selvero.xyxpos.ad.bean.AdFileConfig$$ExternalSyntheticOutline0;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.internal.ContextScope;
import kotlinx.coroutines.internal.MainDispatcherLoader;

import okio._Util;

public abstract class CoreApplicationInitializer {
    /**
     * SupervisorJob keeps one failing startup task from cancelling its siblings; this scope runs
     * blocking work on the IO dispatcher.
     */
    public static final ContextScope startupIoScope = AdFileConfig$$ExternalSyntheticOutline0.m("CoreApplicationInitializer", _Util.plus(JobKt.SupervisorJob$default(), Dispatchers.IO));
    /**
     * Main.immediate runs work at once when already on the main thread, without redispatching.
     */
    public static final ContextScope startupMainScope = AdFileConfig$$ExternalSyntheticOutline0.m("CoreApplicationInitializer", _Util.plus(JobKt.SupervisorJob$default(), MainDispatcherLoader.dispatcher.immediate));
}
