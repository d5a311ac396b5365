@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

/*
 * Supplies the composable bodies of two lazy-list items on the KDS setting page, chosen by id. Id
 * 0 lays out the timeout group's title and description in a column, and any other id draws the
 * station group title. Both read their text from the captured KdsSettingPageUiState, so the item
 * shows whatever that state held when the lambda was built. Each body runs only when the
 * composer's shouldExecute check passes; otherwise skipToGroupEnd keeps what was composed before.
 */
package com.selvero.xyxpos.setting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.material3.TextKt
import androidx.compose.runtime.`Anchor$$ExternalSyntheticOutline0`
import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt
import com.selvero.xyxpos.setting.bean.KdsSettingPageUiState

/** Lazy list item bodies of the KDS setting page, selected by [id]. */
class `SettingScreenKt$$ExternalSyntheticLambda38`(
    private val state: KdsSettingPageUiState,
    private val id: Int
) : Function3<LazyItemScopeImpl, ComposerImpl, Int, Unit> {
    override fun invoke(itemScope: LazyItemScopeImpl, composer: ComposerImpl, changed: Int) {
        when (id) {
            0 -> {
                // The second argument is true unless bits 0 and 4 of changed come to exactly 16.
                // For example, changed = 16 gives 16 and 0x11 = 16, so it is false, while changed
                // = 17 gives 17, so it is true.
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // Children are spaced by sdp(6), which scales 6 through ComposeAutoSizeKt, and
                    // aligned to the start edge.
                    val policy = ColumnKt.columnMeasurePolicy(
                        Arrangement.spacedBy_0680j_4(ComposeAutoSizeKt.sdp(6, composer)),
                        Alignment.Companion.Start, composer, 0
                    )
                    // Emits the column node that holds the timeout group title and description.
                    val compoundKeyHash = composer.compoundKeyHash
                    // The current composition locals are captured before the node starts, so they
                    // can be attached to it below.
                    val map = composer.currentCompositionLocalScope()
                    val modifier = Modifier_jvmKt.materializeModifier(composer, Modifier)
                    val constructor = ComposeUiNode.Companion.Constructor
                    composer.startReusableNode()
                    // A new node is created only while the composer is inserting; on recomposition
                    // the existing node is reused.
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, policy, ComposeUiNode.Companion.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, map, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                    // The key hash is written on insertion, or when it differs from the remembered
                    // value, so an unchanged hash is not rewritten on every recomposition.
                    if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                        `Anchor$$ExternalSyntheticOutline0`.m(compoundKeyHash, composer, compoundKeyHash, setCompositeKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, modifier, ComposeUiNode.Companion.SetModifier)
                    // The title uses ssp(28) with medium weight. The description below it uses
                    // ssp(20) and a different colour, and both read from state at composition
                    // time.
                    TextKt.Text__4IGK_g(
                        state.timeoutGroupTitle, null, ColorKt.Color(4285231744L),
                        ComposeAutoSizeKt.ssp(28, composer), FontWeight.Medium, null, 0L, null, 0L, 0, false, 0, 0,
                        null, composer, 196992, 0, 131026
                    )
                    TextKt.Text__4IGK_g(
                        state.timeoutGroupDescription, null, ColorKt.Color(4288455599L),
                        ComposeAutoSizeKt.ssp(20, composer), null, null, 0L, null, 0L, 0, false, 0, 0, null, composer,
                        384, 0, 131058
                    )
                    // Closes the node opened by startReusableNode. It must come after both Text
                    // calls so that they become children of the column.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // Draws the station group title and passes null and false for the remaining
                    // arguments.
                    SettingScreenKt.SettingGroupTitle(state.stationGroupTitle, null, null, null, false, composer, 0, 30)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
