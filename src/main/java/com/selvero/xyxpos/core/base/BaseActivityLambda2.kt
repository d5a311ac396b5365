/*
 * Runnable that marks the first frame of the page transition with the given id as rendered.
 */
package com.selvero.xyxpos.core.base

import com.selvero.xyxpos.core.app.CorePageTransitionGate

/**
 * 标记指定页面转场的首帧已渲染。
 */
class BaseActivityLambda2(private val transitionId: Long) : Runnable {

    override fun run() {
        CorePageTransitionGate.markTransitionFirstFrameRendered(transitionId)
    }

}
