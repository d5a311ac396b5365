package com.selvero.xyxpos.testing

import androidx.compose.ui.platform.AndroidUiDispatcher
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

/**
 * Robolectric plug-in (test support, loaded through META-INF/services): at the start of each test it
 * lets the Compose main dispatcher post again when the previous test's looper reset dropped its post.
 * AndroidUiDispatcher posts its callback only while its "scheduled" flag is clear; a post dropped at
 * the reset leaves the flag set, and no Compose test later in the same JVM would recompose again.
 */
class ComposeDispatchRescue : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        val main = AndroidUiDispatcher::class.java.getDeclaredField("Main\$delegate")
            .apply { isAccessible = true }.get(null) as Lazy<*>
        if (!main.isInitialized()) return
        val dispatcher = (main.value as CoroutineContext)[ContinuationInterceptor] as AndroidUiDispatcher
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
        // Tasks already queued stay queued; the next dispatch posts again and runs them all.
        synchronized(field("lock").get(dispatcher)) {
            field("scheduledTrampolineDispatch").setBoolean(dispatcher, false)
            field("scheduledFrameDispatch").setBoolean(dispatcher, false)
        }
    }
}
