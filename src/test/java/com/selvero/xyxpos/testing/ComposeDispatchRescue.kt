package com.selvero.xyxpos.testing

import androidx.compose.runtime.Recomposer
import androidx.compose.ui.platform.AndroidUiDispatcher
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

/**
 * Robolectric plug-in (test support, loaded through META-INF/services). Test classes share a sandbox,
 * so Compose's main dispatcher and the earlier tests' windows outlive each test. At each test's start:
 * - the earlier tests' recomposers are cancelled, so an animation left running in an old window can't
 *   keep requesting frames (an endless animation makes every later `idle()` spin forever);
 * - AndroidUiDispatcher may post again: it posts its callback only while its "scheduled" flags are
 *   clear, and a post dropped by the previous test's looper reset leaves them set, after which no later
 *   Compose test would recompose. Queued tasks stay queued and run with the next post; the old
 *   windows' frame callbacks are dropped.
 */
class ComposeDispatchRescue : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        Recomposer.runningRecomposers.value.forEach { info ->
            (info.javaClass.getDeclaredField("this\$0").apply { isAccessible = true }.get(info) as Recomposer).cancel()
        }
        val main = AndroidUiDispatcher::class.java.getDeclaredField("Main\$delegate")
            .apply { isAccessible = true }.get(null) as Lazy<*>
        if (!main.isInitialized()) return
        val dispatcher = (main.value as CoroutineContext)[ContinuationInterceptor] as AndroidUiDispatcher
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
        synchronized(field("lock").get(dispatcher)) {
            (field("toRunOnFrame").get(dispatcher) as MutableList<*>).clear()
            field("scheduledTrampolineDispatch").setBoolean(dispatcher, false)
            field("scheduledFrameDispatch").setBoolean(dispatcher, false)
        }
    }
}
