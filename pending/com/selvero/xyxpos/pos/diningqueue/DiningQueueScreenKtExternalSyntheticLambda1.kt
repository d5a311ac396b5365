/*
 * Composes the dining queue page body inside a padded, full-size box. A queue-full status view
 * fills the box when fullStatus is set; otherwise the take panel fills it. A list launcher is
 * overlaid once the state is loaded. After the box closes, a list dialog is composed while
 * listDialogVisible is true. The launcher's remembered callback, the dialog's close callback and
 * the dialog's work-area content all capture listDialogVisible. Each branch opens and closes its
 * own replace group, even when it is empty, so group starts and ends stay paired.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.runtime.`Anchor$$ExternalSyntheticOutline0`
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.Utils_jvmKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.node.ComposeUiNode
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt

class DiningQueueScreenKtExternalSyntheticLambda1(
    val state: DiningQueuePageState,
    val onHistoryChange: (Boolean) -> Unit,
    val listDialogVisible: MutableState<Boolean>,
    val fullStatus: Int?,
    val onPrimaryAction: () -> Unit,
    val onSecondaryAction: () -> Unit,
    val onTertiaryAction: () -> Unit,
    val input: DiningQueueInput,
    val onPhoneChange: (String) -> Unit,
    val onTake: () -> Unit,
    val onQueueInput: (String) -> Unit,
    val onQueueSelect: (Int) -> Unit
) : Function2<Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
        val impl = composer as ComposerImpl
        if (impl.shouldExecute((changed and 3) != 2, changed and 1)) {
            val outerPadding = ComposeAutoSizeKt.sdpAtLeast(8.0f, 24, impl)
            val launcherSize = ComposeAutoSizeKt.sdpAtLeast(44.0f, 106, impl)
            // launcherSize and launcherSpacing go to the launcher separately, and their sum goes
            // to the take panel, so both layouts are derived from the same two values.
            val launcherSpacing = ComposeAutoSizeKt.sdpAtLeast(64.0f, 160, impl)
            val fillMaxSize = SizeKt.FillWholeMaxSize
            val modifier = OffsetKt.padding_3ABfNKs(fillMaxSize, outerPadding)
            val policy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
            val compoundKeyHash = impl.compoundKeyHash
            val localMap = impl.currentCompositionLocalScope()
            val materializedModifier = Modifier_jvmKt.materializeModifier(impl, modifier)
            val constructor = ComposeUiNode.Constructor
            // The box's layout node is created on first insertion and reused afterwards; then its
            // measure policy, composition locals, key hash and modifier are applied, in that
            // order.
            impl.startReusableNode()
            if (impl.inserting) {
                impl.createNode(constructor)
            } else {
                impl.useNode()
            }
            AnchoredGroupPath.set_impl(impl, policy, ComposeUiNode.SetMeasurePolicy)
            AnchoredGroupPath.set_impl(impl, localMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is written only on insertion or when it differs from the remembered
            // hash, which avoids redundant updates on recomposition.
            if (impl.inserting || impl.rememberedValue() != compoundKeyHash) {
                `Anchor$$ExternalSyntheticOutline0`.m(compoundKeyHash, impl, compoundKeyHash, setKeyHash)
            }
            AnchoredGroupPath.set_impl(impl, materializedModifier, ComposeUiNode.SetModifier)
            // A non-null fullStatus replaces the take panel entirely, so the two are never
            // composed together.
            if (fullStatus != null) {
                impl.startReplaceGroup(-1885748898)
                DiningQueueScreenKt.QueueFullPageStatus(fullStatus, state, onPrimaryAction, onSecondaryAction,
                    onTertiaryAction, impl, 0)
                impl.end(false)
            } else {
                impl.startReplaceGroup(-1885745889)
                DiningQueueTakePanelKt.DiningQueueTakePanel_eKw1uXw(state, input, false, onPhoneChange, onTake,
                    fillMaxSize, true, launcherSize + launcherSpacing, impl, 14156160, 0)
                impl.end(false)
            }
            val loaded = state.loaded
            val empty = Composer.Empty
            // The empty else group keeps the group structure the same size whether or not the
            // launcher is shown.
            if (loaded) {
                impl.startReplaceGroup(-1885737466)
                val size = state.snapshot.waiting.size
                // The non-short-circuit or makes both changed calls run every time; each call
                // consumes a slot, so skipping one would misalign the remembered values read
                // afterwards.
                val invalid = impl.changed(onHistoryChange) or impl.changed(listDialogVisible)
                var openList = impl.rememberedValue()
                if (invalid || openList === empty) {
                    openList = DiningQueueScreenKtExternalSyntheticLambda8(0, listDialogVisible, onHistoryChange)
                    impl.updateRememberedValue(openList)
                }
                DiningQueueButtonKt.DiningQueueListLauncher_djqs_MU(size, launcherSize, launcherSpacing,
                    openList as Function0<Unit>, BoxScopeInstance.matchParentSize(), impl, 0)
                impl.end(false)
            } else {
                impl.startReplaceGroup(1671906535)
                impl.end(false)
            }
            // This closes the box node, so the dialog below is composed as a sibling of the box
            // rather than inside it.
            impl.end(true)
            // Reading the MutableState value here makes this scope recompose whenever the dialog
            // visibility flips.
            if (listDialogVisible.value) {
                impl.startReplaceGroup(-1739679522)
                val history = state.history
                val visibilityChanged = impl.changed(listDialogVisible)
                var closeList = impl.rememberedValue()
                if (visibilityChanged || closeList === empty) {
                    closeList = DiningQueueScreenKtExternalSyntheticLambda9(listDialogVisible, 0)
                    impl.updateRememberedValue(closeList)
                }
                DiningQueueButtonKt.DiningQueueListDialog(history, onHistoryChange, closeList as Function0<Unit>,
                    Utils_jvmKt.rememberComposableLambda(-1687047905,
                        DiningQueueScreenKtExternalSyntheticLambda10(state, onQueueInput, onQueueSelect,
                            listDialogVisible, onTertiaryAction, onPrimaryAction, onSecondaryAction), impl),
                    impl, 3072)
                impl.end(false)
            } else {
                impl.startReplaceGroup(1904814305)
                impl.end(false)
            }
        } else {
            impl.skipToGroupEnd()
        }
    }
}
