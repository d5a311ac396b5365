package com.selvero.xyxpos.core.language;

import com.selvero.xyxpos.ad.bean.AdFileConfigOutline;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.internal.ContextScope;

import okio._Util;

public abstract class SysApiLocaleHelper {
    /**
     * The supervisor job stops one failed child from cancelling its siblings. Work runs on the IO
     * dispatcher.
     */
    public static final ContextScope scope = AdFileConfigOutline.createNamedScope("SysApiLocaleHelper", _Util.plus(JobKt.SupervisorJob$default(), Dispatchers.IO));
}
