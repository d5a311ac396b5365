/*
 * Wraps two composable renderings in an object that can be invoked. The constructor used fixes
 * kind, and invoke either hands the stored debug flag and text to ContentDrawTrace or draws the
 * text centered inside a padded Box.
 */
package com.selvero.xyxpos.core.base

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp

/** kind 0 重新组合整个 [ContentDrawTrace]，kind 1 只绘制居中的提示文本。 */
class ContentDrawTraceLambda private constructor(
    private val kind: Int,
    private val debug: Boolean,
    private val text: String
) {
    /**
     * Produces a kind 0 instance, and only debug and text reach ContentDrawTrace.
     */
    constructor(flags: Int, text: String, debug: Boolean) : this(0, debug, text)
    /**
     * Produces a kind 1 instance, so invoke takes the else branch.
     */
    constructor(debug: Boolean, text: String) : this(1, debug, text)

    @Composable
    operator fun invoke() {
        when (kind) {
            0 -> { ContentDrawTrace(debug, text) }
            else -> {
                Box(
                    modifier = Modifier.padding(horizontal = sdp(14), vertical = sdp(8)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = text,
                        color = Color(if (debug) 0xFFBC4300 else 0xFF404956),
                        fontSize = ssp(22)
                    )
                }
            }
        }
    }
}
