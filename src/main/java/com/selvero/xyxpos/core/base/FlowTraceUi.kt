package com.selvero.xyxpos.core.base

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * 页面 UI 使用的 flow trace，默认为空。
 */
val LocalFlowTrace = staticCompositionLocalOf<Any?> { null }
