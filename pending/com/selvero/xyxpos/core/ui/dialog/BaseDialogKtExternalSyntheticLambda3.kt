package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.updateChangedFlags

// classId 1 renders the dialog content; classId 0 re-invokes it when its scope recomposes.
class BaseDialogKtExternalSyntheticLambda3(
    private val function: Function0<@kotlin.jvm.JvmSuppressWildcards Unit>,
    private val config: BaseDialogConfig,
    private val impl: ComposableLambda,
) : (Any?, Any?) -> Any?
{
    /**
     * This is mutable so the four-argument constructor can switch it to 0 after the primary
     * constructor runs.
     */
    private var classId: Int = 1

    // The trailing int is not stored; this form always selects classId 0.
    constructor(
        function: Function0<@JvmSuppressWildcards Unit>,
        config: BaseDialogConfig,
        impl: ComposableLambda,
        @Suppress("UNUSED_PARAMETER") i: Int,
    ) : this(function, config, impl) {
        classId = 0
    }

    override fun invoke(p1: Any?, p2: Any?): Any? = when (classId) {
        0 -> {
            // updateChangedFlags(1) sets the force bit, so the recomposed call executes instead of
            // skipping on unchanged parameters.
            BaseDialogContent(function, config, impl, p1 as Composer, updateChangedFlags(1))
            Unit
        }
        else -> {
            val composer = p1 as Composer
            val changed = p2 as Int
            // The content is skipped only when the flags report no change and no forced pass.
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                BaseDialogContent(function, config, impl, composer, 0)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
    }
}
