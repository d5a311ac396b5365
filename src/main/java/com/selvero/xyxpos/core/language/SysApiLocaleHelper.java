/*
 * Forwards a Locale's language and country codes to the device system API. Any Exception is logged
 * and swallowed so the caller carries on.
 */
package com.selvero.xyxpos.core.language;

import com.fenravel.sdk.sysapi.SysApi;
import com.selvero.xyxpos.core.log.CoreLogger;

import java.util.Locale;

import kotlinx.coroutines.CoroutineName;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

public abstract class SysApiLocaleHelper {
    /**
     * The supervisor job stops one failing child coroutine from cancelling its siblings; work runs
     * on the IO dispatcher under a fixed coroutine name.
     */
    public static final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(
            SupervisorKt.SupervisorJob(null).plus(Dispatchers.getIO()).plus(new CoroutineName("SysApiLocaleHelper")));

    /** Hands the app language to the device's system API; a failure is only logged. */
    public static void setSystemLocale(SysApi sysApi, Locale locale) {
        try {
            sysApi.setSystemLocale(locale.getLanguage(), locale.getCountry());
        } catch (Exception exception) {
            CoreLogger.INSTANCE.w("SysApiLocaleHelper", "系统语言同步失败 locale=" + locale + " " + exception.getMessage());
        }
    }
}
