package com.selvero.xyxpos.setting

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Spare: the first commit's overlay task wrappers of SettingActivityOverlayContent4Job. Nothing
// calls them, and the perform steps they name are not in this build; they wait here.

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
