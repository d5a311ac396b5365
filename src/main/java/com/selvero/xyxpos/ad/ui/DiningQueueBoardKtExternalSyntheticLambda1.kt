/*
 * Restarts one of two composables during recomposition, chosen by classId: 0 redraws
 * SideBySideQueueBoard from a captured DiningQueueBoardView, and every other value reruns
 * ActivationInitialMasterRecoveryEffect with a captured Function0. Each public constructor fixes
 * both classId and the type stored in captured, which keeps the casts in invoke consistent.
 */
package com.selvero.xyxpos.ad.ui

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardView
import com.selvero.xyxpos.ordersystem.activation.ActivationInitialMasterRecoveryEffect

/**
 * Recomposition callback shared by two composables; [classId] selects which one is restarted.
 * The trailing int constructor argument is accepted but not kept.
 */
public class DiningQueueBoardKtExternalSyntheticLambda1 private constructor(
    public val classId: Int,
    public val captured: Any?,
    public val firstFlag: Boolean,
    public val secondFlag: Boolean,
) : @Composable () -> Unit {

    /**
     * Sets classId to 1, so invoke takes the else branch and casts captured back to Function0.
     */
    public constructor(firstFlag: Boolean, secondFlag: Boolean, function0: Function0<Unit>, changed: Int) :
        this(1, function0, firstFlag, secondFlag)

    @Composable
    override fun invoke() {
        when (classId) {
            0 -> {
                val view = captured as DiningQueueBoardView
                SideBySideQueueBoard(view, firstFlag, secondFlag)
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val function0 = captured as Function0<Unit>
                ActivationInitialMasterRecoveryEffect(firstFlag, secondFlag, function0)
            }
        }
    }

    /**
     * Sets classId to 0, so invoke casts captured to DiningQueueBoardView.
     */
    public constructor(diningQueueBoardView: DiningQueueBoardView, firstFlag: Boolean, secondFlag: Boolean, changed: Int) :
        this(0, diningQueueBoardView, firstFlag, secondFlag)
}
