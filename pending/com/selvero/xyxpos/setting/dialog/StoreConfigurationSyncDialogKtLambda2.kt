@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.internal.InlineClassHelperKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.TextKt
import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.core.view.WindowInsetsControllerCompat
import com.selvero.xyxpos.core.ui.Impl23
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt
import com.selvero.xyxpos.ordersystem.advertisement.R

/**
 * Header row of the store configuration sync dialog: title and the synced/total count badge.
 */
class StoreConfigurationSyncDialogKtLambda2(
    @JvmField val colorScheme: ColorScheme,
    @JvmField val syncedCount: Int,
    @JvmField val totalCount: Int
) : (ComposerImpl, Int) -> Unit {

    /**
     * The counts are fixed at construction, so a new instance is needed to show new syncedCount or
     * totalCount values.
     */
    override fun invoke(composer: ComposerImpl, changed: Int) {
        if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
            val verticalAlignment = Alignment.CenterVertically
            val startArrangement = Arrangement.Start
            // The title and the badge are 14 sdp apart and vertically centred.
            val measurePolicy = RowKt.rowMeasurePolicy(
                Arrangement.spacedBy_0680j_4(ComposeAutoSizeKt.sdp(14, composer)),
                verticalAlignment, composer, 48
            )
            val compositeKeyHash = composer.compoundKeyHash
            val localMap = composer.currentCompositionLocalScope()
            val companion = Modifier
            val modifier = Modifier_jvmKt.materializeModifier(composer, companion)
            val constructor = ComposeUiNode.Companion.Constructor
            // A layout node is created only while inserting; otherwise the existing node is
            // reused.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            AnchoredGroupPath.set_impl(composer, measurePolicy, ComposeUiNode.Companion.SetMeasurePolicy)
            AnchoredGroupPath.set_impl(composer, localMap, ComposeUiNode.Companion.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
            // The key hash is applied only on insert or when it changed since the last
            // composition.
            if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                composer.updateRememberedValue(compositeKeyHash)
                composer.apply(compositeKeyHash, setCompositeKeyHash)
            }
            AnchoredGroupPath.set_impl(composer, modifier, ComposeUiNode.Companion.SetModifier)
            val title = Impl23.stringResource(R.string.setting_sync_store_config, composer)
            // A layout weight must be greater than zero; with the constant 1.0f this check always
            // passes.
            if (!(1.0f > 0.0)) {
                InlineClassHelperKt.throwIllegalArgumentException("invalid weight; must be greater than zero")
            }
            // Weight 1 gives the title the width left after the badge, which pushes the badge to
            // the end of the row.
            val weightElement = LayoutWeightElement(1.0f, false)
            val titleSize = ComposeAutoSizeKt.ssp(30, composer)
            val weight = FontWeight.SemiBold
            val scheme = colorScheme
            TextKt.Text__4IGK_g(
                title, weightElement, scheme.onSurface, titleSize, weight, null, 0L, null, 0L, 0, false, 0, 0, null,
                composer, 196608, 0, 131024
            )
            // The format arguments go in the order synced, then total; for example, 3 of 5 passes
            // 3 and then 5. The background is applied before the 12 sdp horizontal and 6 sdp
            // vertical padding, so the 10% primary tint also covers the padding.
            TextKt.Text__4IGK_g(
                Impl23.stringResource(
                    R.string.setting_store_sync_success_count,
                    arrayOf<Any>(syncedCount, totalCount), composer
                ),
                OffsetKt.padding_VpY3zN4(
                    ImageKt.background_bw27NRU(
                        companion,
                        Color.`copy_wmQWz5c$default`(0.1f, scheme.primary),
                        RoundedCornerShapeKt.RoundedCornerShape_0680j_4(ComposeAutoSizeKt.sdp(14, composer))
                    ),
                    ComposeAutoSizeKt.sdp(12, composer), ComposeAutoSizeKt.sdp(6, composer)
                ),
                scheme.onSurface,
                ComposeAutoSizeKt.ssp(20, composer), weight, null, 0L, null, 0L, 0, false, 0, 0, null, composer,
                196608, 0, 131024
            )
            // Closes the row node opened above.
            composer.end(true)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
