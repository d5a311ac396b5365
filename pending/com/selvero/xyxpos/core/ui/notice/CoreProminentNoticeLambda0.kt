package com.selvero.xyxpos.core.ui.notice

import androidx.compose.foundation.layout.fillMaxSize
import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier

// classId 0 draws the overlay over the whole parent; any other id restarts it during recomposition.
class CoreProminentNoticeLambda0(
    private val classId: Int,
    private val state: CoreProminentNoticeUiState,
    private val modifier: Modifier,
) : Function2<Any?, Any?, Any?> {
    constructor(
        state: CoreProminentNoticeUiState,
        modifier: Modifier,
    ) : this(0, state, modifier)

    override operator fun invoke(p1: Any?, p2: Any?): Any? = when (classId) {
        0 -> {
            val composer = p1 as ComposerImpl
            val changed = p2 as Int
            // The low two bits of changed decide skipping; 0b10 there means no input changed, so
            // the body may be skipped.
            if (composer.shouldExecute(changed and 0b0001, changed and 0b0011 != 0b0010)) {
                CoreProminentNoticeOverlay(
                    state = state,
                    modifier = modifier.then(Modifier.fillMaxSize()),
                    composer = composer,
                    changed = 0,
                )
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
        else -> {
            CoreProminentNoticeOverlay(
                state = state,
                modifier = modifier,
                composer = p1 as ComposerImpl,
                changed = AnchoredGroupPath.updateChangedFlags(1),
            )
            Unit
        }
    }
}
