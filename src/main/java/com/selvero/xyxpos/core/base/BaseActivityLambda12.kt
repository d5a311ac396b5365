/*
 * Recomputes the view's visible insets on every global layout pass and writes them back only when
 * they differ, so an unchanged result leaves the shared state untouched.
 */
package com.selvero.xyxpos.core.base

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.MutableState

/**
 * 布局变化时重新计算 Activity 可见区域内边距，有变化才写回状态。
 */
class BaseActivityLambda12(activity: BaseActivity, private val view: View, private val state: MutableState<ActivityVisibleInsets>) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val resolved = BaseActivity.resolveActivityVisibleInsets(view)
        if (resolved != state.value) {
            state.value = resolved
        }
    }

}
