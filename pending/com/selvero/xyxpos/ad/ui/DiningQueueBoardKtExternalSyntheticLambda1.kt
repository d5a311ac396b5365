package com.selvero.xyxpos.ad.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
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
) : Function2<Any?, Any?, Any?> {

    /**
     * This constructor always selects branch 1, so invoke casts the captured value back to
     * Function0.
     */
    public constructor(firstFlag: Boolean, secondFlag: Boolean, function0: Function0<Unit>, changed: Int) :
        this(1, function0, firstFlag, secondFlag)

    /**
     * The second argument is ignored; the first must be a ComposerImpl or the cast throws
     * ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (classId) {
            0 -> {
                val view = captured as DiningQueueBoardView
                // The fixed value 9 is passed here, not a stored changed value.
                SideBySideQueueBoard(view, firstFlag, secondFlag, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(9))
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val function0 = captured as Function0<Unit>
                ActivationInitialMasterRecoveryEffect(firstFlag, secondFlag, function0, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(1))
            }
        }
        return Unit
    }

    /**
     * This constructor always selects branch 0, which expects a DiningQueueBoardView.
     */
    public constructor(diningQueueBoardView: DiningQueueBoardView, firstFlag: Boolean, secondFlag: Boolean, changed: Int) :
        this(0, diningQueueBoardView, firstFlag, secondFlag)
}
