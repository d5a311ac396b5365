package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.reset.BusinessDataResetManager
import com.selvero.xyxpos.core.data.reset.BusinessDataResetScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 按当前选择的范围在 IO 线程清理业务数据。
 */
internal suspend fun SettingActivity.resetBusinessData(
    // The scope is read on the calling thread before the switch, so IO works on that snapshot.
    scope: BusinessDataResetScope? = businessDataResetScope,
) = run {
    withContext(Dispatchers.IO) {
        BusinessDataResetManager.execute(scope)
    }
}

/**
 * Each task only moves its perform call onto IO and returns its result.
 */
internal suspend fun SettingActivity.runOverlayTask3() = withContext(Dispatchers.IO) {
    performOverlayTask3()
}

internal suspend fun SettingActivity.runOverlayTask4() = withContext(Dispatchers.IO) {
    performOverlayTask4()
}

internal suspend fun SettingActivity.runOverlayTask5() = withContext(Dispatchers.IO) {
    performOverlayTask5()
}

internal suspend fun SettingActivity.runOverlayTask2() = withContext(Dispatchers.IO) {
    performOverlayTask2()
}

internal suspend fun SettingActivity.runOverlayTask6() = withContext(Dispatchers.IO) {
    performOverlayTask6()
}

internal suspend fun SettingActivity.runOverlayTask7() = withContext(Dispatchers.IO) {
    performOverlayTask7()
}

/**
 * 先在 IO 线程完成前置处理（结果不使用），再执行实际任务并返回其结果。
 */
internal suspend fun SettingActivity.runOverlayTask1() = run {
    withContext(Dispatchers.IO) {
        // Must complete before task 1 starts. Its result is discarded.
        flushPendingWrites()
    }
    withContext(Dispatchers.IO) {
        performOverlayTask1()
    }
}
