package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Semaphore
import java.util.concurrent.ConcurrentHashMap

internal object BootstrapImageWarmup {
    // 后台原图预热队列，最多两个任务同时下载
    val queue = Dispatcher().apply {
        // SupervisorJob stops one failed warmup from cancelling the scope's other children.
        executorServiceOrNull = CoroutineScope(
            SupervisorJob() + Dispatchers.IO + CoroutineName("BootstrapImageWarmup")
        )
        readyAsyncCalls = { key: Any?, error: Throwable ->
            CoreLogger.i("DatabaseBootstrap", "原图后台缓存失败 key=$key error=$error")
        }
        runningAsyncCalls = ConcurrentHashMap<Any, Any>()
        runningSyncCalls = Semaphore(2)
    }

    fun enqueue(token: ShopDataScopeToken, url: String) {
        if (!url.startsWith("https://") && !url.startsWith("http://")) return
        queue.enqueue(Pair(token, url)) {
            warmImageCache(token, url)
        }
    }
}
