/*
 * Draws one selectable device-purpose card as a Compose row with three children: an icon tile, a
 * title and subtitle column that takes the leftover width, and a bordered indicator square whose
 * inside is drawn by DevicePurposeOptionCheckIcon. Every size has two branches. The compact branch
 * uses sdpAtLeast or sspAtLeast, the wide branch is driven by scale, and each branch has its own
 * replace-group key. The selected flag picks the colors of the tile, the icon tint, the indicator
 * fill and the border. Each layout node is opened, given its measure policy, locals, key hash and
 * modifier, filled with its children and then closed, so the start and end calls must stay
 * balanced and nested.
 */
package com.selvero.xyxpos.core.ui.device

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.internal.InlineClassHelperKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.SurfaceKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.`Anchor$$ExternalSyntheticOutline0`
import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.Utils_jvmKt
import androidx.compose.ui.`Alignment$Companion`
import androidx.compose.ui.`Modifier$Companion`
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.graphics.BlendModeColorFilter
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.layout.`ContentScale$Companion`
import androidx.compose.ui.node.`ComposeUiNode$Companion`
import androidx.compose.ui.text.font.FontWeight
import androidx.core.view.WindowCompat
import androidx.core.view.`WindowInsetsControllerCompat$Impl23`

import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt

import kotlin.text.HexFormatKt

import okhttp3.internal.http2.`ErrorCode$EnumUnboxingLocalUtility`

/**
 * Holds the values the card content reads; the object is used as a composable lambda, so the
 * composer calls invoke with itself and the change bits.
 */
class DevicePurposeOptionCardContent(
    val isCompact: Boolean,
    val scale: Float,
    val selected: Boolean,
    val option: CoreDevicePurposeOption,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        val impl = composer as ComposerImpl
        // The low two bits of changed equal 2 when the caller reports no changed input, and only
        // then may the composer skip; in that case skipToGroupEnd below keeps the previous output,
        // otherwise the whole card is emitted again.
        if (impl.shouldExecute((changed and 3) != 2, changed and 1)) {
            val contentPadding: Float
            // Each size branch has its own group key: the compact key is opened here, and the wide
            // key is passed to m together with scale and a base value, so the slot table keeps the
            // two call shapes apart when isCompact flips.
            if (isCompact) {
                impl.startReplaceGroup(-528837142)
                contentPadding = ComposeAutoSizeKt.sdpAtLeast(12.0f, 16, impl)
            } else {
                contentPadding = `ErrorCode$EnumUnboxingLocalUtility`.m(impl, -528835552, scale, 24.0f, impl)
            }
            // Closes the group of whichever branch produced contentPadding.
            impl.end(false)
            val companion = `Modifier$Companion`.`$$INSTANCE`
            // One padding value is applied on all four sides; on the wide branch it comes from a
            // base of 24 with scale.
            val rowModifier = OffsetKt.padding_3ABfNKs(companion, contentPadding)
            val arrangementStart = Arrangement.Start
            val rowSpacing: Float
            if (isCompact) {
                impl.startReplaceGroup(-528831766)
                rowSpacing = ComposeAutoSizeKt.sdpAtLeast(10.0f, 14, impl)
            } else {
                rowSpacing = `ErrorCode$EnumUnboxingLocalUtility`.m(impl, -528830176, scale, 20.0f, impl)
            }
            impl.end(false)

            // Row node: icon tile, texts, selection indicator
            val rowPolicy = RowKt.rowMeasurePolicy(
                Arrangement.spacedBy_0680j_4(rowSpacing),
                `Alignment$Companion`.CenterVertically,
                impl,
                48,
            )
            // The key hash, local scope and materialized modifier are read at the current position
            // before the node opens, then written into it below.
            val rowKeyHash = impl.compoundKeyHash
            val rowLocals = impl.currentCompositionLocalScope()
            val rowMaterialized = Modifier_jvmKt.materializeModifier(impl, rowModifier)
            val constructor = `ComposeUiNode$Companion`.Constructor
            // Opens the row node, which the last impl.end(true) in the body closes; on first
            // composition a new node is built, and on later ones the existing node is reused and
            // only its properties are set again.
            impl.startReusableNode()
            if (impl.inserting) {
                impl.createNode(constructor)
            } else {
                impl.useNode()
            }
            val setMeasurePolicy = `ComposeUiNode$Companion`.SetMeasurePolicy
            AnchoredGroupPath.set_impl(impl, rowPolicy, setMeasurePolicy)
            val setLocals = `ComposeUiNode$Companion`.SetResolvedCompositionLocals
            AnchoredGroupPath.set_impl(impl, rowLocals, setLocals)
            val setKeyHash = `ComposeUiNode$Companion`.SetCompositeKeyHash
            // The key hash is pushed only on insert or when the remembered value differs, so an
            // unchanged recomposition skips that node update.
            if (impl.inserting || impl.rememberedValue() != rowKeyHash) {
                `Anchor$$ExternalSyntheticOutline0`.m(rowKeyHash, impl, rowKeyHash, setKeyHash)
            }
            val setModifier = `ComposeUiNode$Companion`.SetModifier
            AnchoredGroupPath.set_impl(impl, rowMaterialized, setModifier)

            // Icon tile
            val tileSize: Float
            if (isCompact) {
                impl.startReplaceGroup(-1377148274)
                tileSize = ComposeAutoSizeKt.sdpAtLeast(44.0f, 52, impl)
            } else {
                tileSize = `ErrorCode$EnumUnboxingLocalUtility`.m(impl, -1377146684, scale, 80.0f, impl)
            }
            impl.end(false)
            val tileSizeModifier = SizeKt.size_3ABfNKs(companion, tileSize)
            // Selected cards get a colored tile, others a white one.
            val tileBackground = if (selected) ColorKt.Color(4294963432L) else Color.White
            val tileCorner: Float
            if (isCompact) {
                impl.startReplaceGroup(-1377138802)
                tileCorner = ComposeAutoSizeKt.sdpAtLeast(10.0f, 12, impl)
            } else {
                tileCorner = `ErrorCode$EnumUnboxingLocalUtility`.m(impl, -1377137212, scale, 15.0f, impl)
            }
            impl.end(false)
            // Size comes first and background second, so the rounded fill covers exactly the
            // tileSize square.
            val tileModifier = ImageKt.background_bw27NRU(
                tileSizeModifier,
                tileBackground,
                RoundedCornerShapeKt.RoundedCornerShape_0680j_4(tileCorner),
            )
            // A centered box keeps the icon in the middle of the tile whatever iconSize is, for
            // example a 56 base icon inside an 80 base tile on the wide branch.
            val boxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(`Alignment$Companion`.Center, false)
            val boxKeyHash = impl.compoundKeyHash
            val boxLocals = impl.currentCompositionLocalScope()
            val boxMaterialized = Modifier_jvmKt.materializeModifier(impl, tileModifier)
            impl.startReusableNode()
            if (impl.inserting) {
                impl.createNode(constructor)
            } else {
                impl.useNode()
            }
            AnchoredGroupPath.set_impl(impl, boxPolicy, setMeasurePolicy)
            AnchoredGroupPath.set_impl(impl, boxLocals, setLocals)
            if (impl.inserting || impl.rememberedValue() != boxKeyHash) {
                `Anchor$$ExternalSyntheticOutline0`.m(boxKeyHash, impl, boxKeyHash, setKeyHash)
            }
            AnchoredGroupPath.set_impl(impl, boxMaterialized, setModifier)
            // The image comes from option.imageResId and is loaded through painterResource during
            // composition.
            val painter = WindowCompat.painterResource(option.imageResId, impl, 0)
            val iconSize: Float
            if (isCompact) {
                impl.startReplaceGroup(-81481260)
                iconSize = ComposeAutoSizeKt.sdpAtLeast(30.0f, 34, impl)
            } else {
                iconSize = `ErrorCode$EnumUnboxingLocalUtility`.m(impl, -81479670, scale, 56.0f, impl)
            }
            impl.end(false)
            val iconModifier = SizeKt.size_3ABfNKs(companion, iconSize)
            val iconTint = if (selected) ColorKt.Color(4294925312L) else ColorKt.Color(4283127139L)
            // The icon is drawn through a blend-mode color filter built from iconTint, which
            // changes with selected.
            val iconFilter = BlendModeColorFilter(5, iconTint)
            // With no content description the icon is not announced on its own, and
            // ContentScale.Fit keeps the image's aspect ratio within iconSize.
            ImageKt.Image(painter, null, iconModifier, null, `ContentScale$Companion`.Fit, 0.0f, iconFilter, impl, 24624, 40)
            // Closes the tile's box node; the nodes that follow are row children again.
            impl.end(true)

            // Title and subtitle column
            if (!(1.0f > 0.0)) {
                InlineClassHelperKt.throwIllegalArgumentException("invalid weight; must be greater than zero")
            }
            // Weight 1 with fill set makes the column take all the row width left after the tile
            // and the indicator are measured.
            val weightElement = LayoutWeightElement(1.0f, true)
            val columnSpacing: Float
            if (isCompact) {
                impl.startReplaceGroup(-1377110227)
                columnSpacing = ComposeAutoSizeKt.sdpAtLeast(3.0f, 4, impl)
            } else {
                columnSpacing = `ErrorCode$EnumUnboxingLocalUtility`.m(impl, -1377108700, scale, 8.0f, impl)
            }
            impl.end(false)
            // Children stack top to bottom, aligned to the start edge and separated by
            // columnSpacing.
            val columnPolicy = ColumnKt.columnMeasurePolicy(
                Arrangement.spacedBy_0680j_4(columnSpacing),
                `Alignment$Companion`.Start,
                impl,
                0,
            )
            val columnKeyHash = impl.compoundKeyHash
            val columnLocals = impl.currentCompositionLocalScope()
            val columnMaterialized = Modifier_jvmKt.materializeModifier(impl, weightElement)
            impl.startReusableNode()
            if (impl.inserting) {
                impl.createNode(constructor)
            } else {
                impl.useNode()
            }
            AnchoredGroupPath.set_impl(impl, columnPolicy, setMeasurePolicy)
            AnchoredGroupPath.set_impl(impl, columnLocals, setLocals)
            if (impl.inserting || impl.rememberedValue() != columnKeyHash) {
                `Anchor$$ExternalSyntheticOutline0`.m(columnKeyHash, impl, columnKeyHash, setKeyHash)
            }
            AnchoredGroupPath.set_impl(impl, columnMaterialized, setModifier)
            // The title is a string resource, while the subtitle below is used exactly as the
            // option holds it.
            val title = `WindowInsetsControllerCompat$Impl23`.stringResource(option.titleResId, impl)
            val titleColor = ColorKt.Color(4280232247L)
            val titleSize: Long
            if (isCompact) {
                impl.startReplaceGroup(1532393013)
                titleSize = ComposeAutoSizeKt.ssp(20, impl)
                impl.end(false)
            } else {
                impl.startReplaceGroup(1532455323)
                // Wide text sizes are the base times scale, so at scale 0.5 this gives ssp(18).
                titleSize = ComposeAutoSizeKt.ssp(36.0f * scale, impl)
                impl.end(false)
            }
            val titleMinSize: Long
            if (isCompact) {
                impl.startReplaceGroup(1532590700)
                titleMinSize = ComposeAutoSizeKt.sspAtLeast(8.0f, 15, impl)
                impl.end(false)
            } else {
                impl.startReplaceGroup(1532661659)
                // At the same scale of 0.5 this second size is ssp(12), below the ssp(18) title
                // size.
                titleMinSize = ComposeAutoSizeKt.ssp(scale * 24.0f, impl)
                impl.end(false)
            }
            // The title is drawn in SemiBold with the two sizes above; the subtitle below uses
            // Bold and a single size.
            HexFormatKt.CoreEqualWidthSelectionText_T45lG20(
                title, null, titleColor, titleSize, titleMinSize, FontWeight.SemiBold, 5, 2,
                null, impl, 12779904, 258,
            )
            val subtitle = option.subtitle
            val subtitleColor = ColorKt.Color(4288455599L)
            val subtitleSize: Long
            if (isCompact) {
                impl.startReplaceGroup(1533067852)
                subtitleSize = ComposeAutoSizeKt.sspAtLeast(8.0f, 14, impl)
                impl.end(false)
            } else {
                impl.startReplaceGroup(1533138811)
                subtitleSize = ComposeAutoSizeKt.ssp(scale * 20.0f, impl)
                impl.end(false)
            }
            TextKt.Text__4IGK_g(
                subtitle, null, subtitleColor, subtitleSize, FontWeight.Bold, null, 0L, null, 0L, 0, false, 0, 0,
                null, impl, 196992, 0, 131026,
            )
            // Closes the column node; the indicator that follows is the row's last child.
            impl.end(true)

            // Selection indicator
            val checkSize: Float
            if (isCompact) {
                impl.startReplaceGroup(-1377068114)
                checkSize = ComposeAutoSizeKt.sdpAtLeast(22.0f, 24, impl)
                impl.end(false)
            } else {
                checkSize = `ErrorCode$EnumUnboxingLocalUtility`.m(impl, -1377066524, scale, 28.0f, impl)
                impl.end(false)
            }
            val checkModifier = SizeKt.size_3ABfNKs(companion, checkSize)
            // When selected, the fill uses the same color as the selected icon tint and border;
            // when unselected it is transparent, so only the border shows.
            val checkBackground = if (selected) ColorKt.Color(4294925312L) else Color.Transparent
            val checkCorner: Float
            if (isCompact) {
                impl.startReplaceGroup(-1377060370)
                checkCorner = ComposeAutoSizeKt.sdpAtLeast(11.0f, 12, impl)
            } else {
                checkCorner = `ErrorCode$EnumUnboxingLocalUtility`.m(impl, -1377058780, scale, 14.0f, impl)
            }
            impl.end(false)
            // The Surface takes checkCorner's rounded shape and draws a border of sdp(2) whose
            // color follows selected. rememberComposableLambda keeps one lambda instance under its
            // key across recompositions, and DevicePurposeOptionCheckIcon draws the check inside.
            SurfaceKt.Surface_T9BRK9s(
                checkModifier,
                RoundedCornerShapeKt.RoundedCornerShape_0680j_4(checkCorner),
                checkBackground,
                0L,
                0.0f,
                0.0f,
                ImageKt.BorderStroke_cXLIe8U(
                    ComposeAutoSizeKt.sdp(2, impl),
                    if (selected) ColorKt.Color(4294925312L) else ColorKt.Color(4291941851L),
                ),
                Utils_jvmKt.rememberComposableLambda(
                    -316079398,
                    DevicePurposeOptionCheckIcon(scale, selected, isCompact),
                    impl,
                ),
                impl,
                12582912,
                56,
            )
            // Closes the row node opened before the icon tile.
            impl.end(true)
        } else {
            // Nothing changed and skipping is allowed, so the card's previous nodes stay as they
            // are.
            impl.skipToGroupEnd()
        }
    }
}
