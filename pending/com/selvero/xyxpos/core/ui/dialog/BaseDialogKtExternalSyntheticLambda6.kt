/*
 * Re-runs one of five composables with arguments captured at construction, taking a composer and
 * an Int on each call. Three constructors fill the six slots: the first sets id 2, the third sets
 * id 4, and the second takes the id from its last argument. invoke fails if the second argument is
 * not an Int, and always returns Unit.
 */
package com.selvero.xyxpos.core.ui.dialog

import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.DialogProperties
import com.selvero.xyxpos.pos.diningqueue.DiningQueuePageState
import com.selvero.xyxpos.pos.diningqueue.DiningQueueScreenKt
import com.selvero.xyxpos.setting.bean.SettingOptionGroupUiState
import com.selvero.xyxpos.setting.component.DmsSettingEntryKt
import com.selvero.xyxpos.setting.dialog.PrinterConfigDialogKt

// Restart lambdas of several composables; the class id picks the composable to call again.
class BaseDialogKtExternalSyntheticLambda6 : Function2<Any?, Any?, Any?> {
    /**
     * Ids 0 to 3 each have their own branch; every other value falls to the printer rule dialog
     * branch.
     */
    val `$r8$classId`: Int
    /**
     * Most branches pass this on as flags, but for id 2 it is the first argument of
     * QueueFullPageStatus.
     */
    val `f$4`: Int
    val `f$1`: Any?
    val `f$0`: Any?
    val `f$2`: Any?
    val `f$3`: Any?
    val `f$5`: Int

    /**
     * The leading Int goes to f$4 and the trailing Int to f$5, which id 2 uses as its flags.
     */
    constructor(
        i: Int,
        diningQueuePageState: DiningQueuePageState,
        function0: Function0<*>,
        function02: Function0<*>,
        function03: Function0<*>,
        i2: Int
    ) {
        this.`$r8$classId` = 2
        this.`f$4` = i
        this.`f$1` = diningQueuePageState
        this.`f$0` = function0
        this.`f$2` = function02
        this.`f$3` = function03
        this.`f$5` = i2
    }

    /**
     * Branches 0, 1 and 3 read f$1 as a Modifier, which is the slot this form fills.
     */
    constructor(obj: Any?, modifier: Modifier?, obj1: Any?, obj2: Any?, i: Int, i2: Int, i3: Int) {
        this.`$r8$classId` = i3
        this.`f$0` = obj
        this.`f$1` = modifier
        this.`f$2` = obj1
        this.`f$3` = obj2
        this.`f$4` = i
        this.`f$5` = i2
    }

    /**
     * The list goes to f$1 and the first callback to f$0, and the else branch passes them back in
     * list-first order.
     */
    constructor(list: List<*>, function0: Function0<*>, function1: Function1<*, *>, function02: Function0<*>, i: Int, i2: Int) {
        this.`$r8$classId` = 4
        this.`f$1` = list
        this.`f$0` = function0
        this.`f$2` = function1
        this.`f$3` = function02
        this.`f$4` = i
        this.`f$5` = i2
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (this.`$r8$classId`) {
            0 -> {
                val composer = p1 as ComposerImpl
                p2 as Int
                // The lowest bit is set before the flags go through updateChangedFlags, so stored
                // flags of 6 become 7.
                BaseDialogKt.AutoSizeDialog(this.`f$0` as Function0<*>, this.`f$1` as Modifier, this.`f$2` as DialogProperties, this.`f$3` as ComposableLambdaImpl, composer, AnchoredGroupPath.updateChangedFlags(this.`f$4` or 1), this.`f$5`)
            }
            1 -> {
                val composer2 = p1 as ComposerImpl
                p2 as Int
                BaseDialogKt.BaseDialog(this.`f$0` as Function0<*>, this.`f$1` as Modifier, this.`f$2` as BaseDialogConfig, this.`f$3` as ComposableLambdaImpl, composer2, AnchoredGroupPath.updateChangedFlags(this.`f$4` or 1), this.`f$5`)
            }
            2 -> {
                val diningQueuePageState = this.`f$1` as DiningQueuePageState
                val composer3 = p1 as ComposerImpl
                p2 as Int
                // No trailing Int is passed here; f$5 supplies the flags instead.
                DiningQueueScreenKt.QueueFullPageStatus(this.`f$4`, diningQueuePageState, this.`f$0` as Function0<*>, this.`f$2` as Function0<*>, this.`f$3` as Function0<*>, composer3, AnchoredGroupPath.updateChangedFlags(this.`f$5` or 1))
            }
            3 -> {
                val composer4 = p1 as ComposerImpl
                p2 as Int
                DmsSettingEntryKt.SettingOptionGroupCard_rQDUwuM(this.`f$0` as SettingOptionGroupUiState, this.`f$1` as Modifier, this.`f$2` as Function1<*, *>, this.`f$3` as Dp, composer4, AnchoredGroupPath.updateChangedFlags(this.`f$4` or 1), this.`f$5`)
            }
            else -> {
                val composer5 = p1 as ComposerImpl
                p2 as Int
                PrinterConfigDialogKt.PrinterDocumentRuleDialog(this.`f$1` as List<*>, this.`f$0` as Function0<*>, this.`f$2` as Function1<*, *>, this.`f$3` as Function0<*>, composer5, AnchoredGroupPath.updateChangedFlags(this.`f$4` or 1), this.`f$5`)
            }
        }
        return Unit
    }
}
