package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.runtime.Composable

// classId 1 renders the dialog content; classId 0 re-invokes it when its scope recomposes.
class BaseDialogKtExternalSyntheticLambda3(
    private val function: Function0<@kotlin.jvm.JvmSuppressWildcards Unit>,
    private val config: BaseDialogConfig,
    private val impl: @Composable () -> Unit,
)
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
        impl: @Composable () -> Unit,
        @Suppress("UNUSED_PARAMETER") i: Int,
    ) : this(function, config, impl) {
        classId = 0
    }

    @Composable
    operator fun invoke() = when (classId) {
        0 -> {
            BaseDialogContent(function, config, impl)
        }
        else -> {
            BaseDialogContent(function, config, impl)
        }
    }
}
