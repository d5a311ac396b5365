/*
 * Small stateless helpers that each bundle one repeated call sequence. The helpers build text with
 * StringBuilder in a fixed order that often differs from the parameter order, and throw through
 * Kotlin Intrinsics when a flag is zero. The Compose helpers pass an Int through sdp and wrap the
 * result in Dp to get spacing, corner radius or spacer height. The composer helpers bracket one
 * lookup inside a replace group. They all follow the same order, starting the group on one
 * composer and doing the work with a second one. The only exception is scaledSdpInGroup, which
 * leaves its group open.
 */
package okhttp3.internal.http2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnMeasurePolicy
import androidx.compose.foundation.layout.RowMeasurePolicy
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.core.view.WindowInsetsControllerCompat
import com.selvero.xyxpos.core.ui.Impl23
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.sync.order.OrderMutationCodec
import com.microsoft.cognitiveservices.speech.PropertyCollection
import com.microsoft.cognitiveservices.speech.util.Contracts
import com.microsoft.cognitiveservices.speech.util.IntRef
import java.math.BigDecimal
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Intrinsics

object EnumUnboxingLocalUtility {
    /**
     * The text comes out as s, l, s1, i, which is not the parameter order: (3, 7L, "a", "b") gives
     * "a7b3". The builder is returned unfinished so the caller can keep appending.
     */
    fun buildIntLongString(i: Int, l: Long, s: String, s1: String): StringBuilder {
        val stringBuilder = StringBuilder(s)
        stringBuilder.append(l)
        stringBuilder.append(s1)
        stringBuilder.append(i)
        return stringBuilder
    }

    /**
     * Writes into the caller's builder and so changes it. The returned string keeps whatever the
     * builder already held, followed by s, l and s1.
     */
    fun buildLongAndStrings(stringBuilder: StringBuilder, l: Long, s: String, s1: String): String {
        stringBuilder.append(s)
        stringBuilder.append(l)
        stringBuilder.append(s1)
        return stringBuilder.toString()
    }

    /**
     * A null l goes to append(Any?), so it appears as the text "null" rather than failing.
     */
    fun buildLongString(l: Long?, s: String, s1: String, s2: String, s3: String): StringBuilder {
        val stringBuilder = StringBuilder(s)
        stringBuilder.append(l)
        stringBuilder.append(s1)
        stringBuilder.append(s2)
        stringBuilder.append(s3)
        return stringBuilder
    }

    fun buildTokenString(
        s: String,
        token: ShopDataScopeToken,
        s1: String,
        s2: String,
        s3: String,
    ): StringBuilder {
        val stringBuilder = StringBuilder(s)
        // The token is added through its toString.
        stringBuilder.append(token)
        stringBuilder.append(s1)
        stringBuilder.append(s2)
        stringBuilder.append(s3)
        return stringBuilder
    }

    /**
     * Throws a NullPointerException that names s only when i is exactly zero. Any other value,
     * negative included, returns quietly.
     */
    fun checkNotNullArgument(i: Int, s: String) {
        if (i == 0) {
            Intrinsics.throwParameterIsNullNPE(s)
        }
    }

    fun columnMeasurePolicy(
        i: Int,
        composer: ComposerImpl,
        alignment: BiasAlignment.Horizontal,
        composer1: ComposerImpl,
        i1: Int,
    ): ColumnMeasurePolicy {
        // The gap between children is sdp(i, composer) taken as Dp. The composer used for sizing
        // and the composer1 given to the policy are separate arguments and need not be the same
        // object.
        return columnMeasurePolicy(Arrangement.spacedBy(Dp(sdp(i, composer))), alignment, composer1, i1)
    }

    fun rowMeasurePolicy(
        i: Int,
        composer: ComposerImpl,
        alignment: BiasAlignment.Vertical,
        composer1: ComposerImpl,
        i1: Int,
    ): RowMeasurePolicy {
        return rowMeasurePolicy(Arrangement.spacedBy(Dp(sdp(i, composer))), alignment, composer1, i1)
    }

    /**
     * For example, hashCode 10 with i = 1 and i1 = 31 gives (10 + 1) * 31 = 341. A large result
     * wraps silently as Int.
     */
    fun hashCombineToken(token: ShopDataScopeToken, i: Int, i1: Int): Int {
        return (token.hashCode() + i) * i1
    }

    fun hashCombineSet(set: Set<*>, i: Int, i1: Int): Int {
        return (set.hashCode() + i) * i1
    }

    /**
     * Both parameter checks run before s3 is used, so a null s or e fails with the name s1 or s2
     * and no builder is made.
     */
    fun newBuilderChecked(
        s: String?,
        s1: String,
        e: Exception?,
        s2: String,
        s3: String,
    ): StringBuilder {
        Intrinsics.checkNotNullParameter(s, s1)
        Intrinsics.checkNotNullParameter(e, s2)
        return StringBuilder(s3)
    }

    /**
     * throwIfFail runs first, so a failing status l stops the call before any PropertyCollection
     * wraps intRef.
     */
    fun newPropertyCollection(l: Long, intRef: IntRef): PropertyCollection {
        Contracts.throwIfFail(l)
        return PropertyCollection(intRef)
    }

    /**
     * Same rule as checkNotNullArgument, but the failure is an IllegalArgumentException.
     */
    fun requireNotNullArgument(i: Int, s: String) {
        if (i == 0) {
            Intrinsics.throwParameterIsNullIAE(s)
        }
    }

    /**
     * The message is s, i, s1 joined together. For example, "field ", 2, " missing" becomes "field
     * 2 missing". It goes to OrderMutationCodec as the third argument, after i1 and s2.
     */
    fun requireNullableText(i: Int, i1: Int, s: String, s1: String, s2: String) {
        OrderMutationCodec.requireNullableText(
            i1,
            s2,
            StringBuilder(s).append(i).append(s1).toString(),
        )
    }

    /**
     * Passes only for null. Any present element throws ClassCastException.
     */
    fun requireNullElement(element: CoroutineContext.Element?) {
        if (element != null) {
            throw ClassCastException()
        }
    }

    fun roundedBackground(i: Int, composer: ComposerImpl, modifier: Modifier, l: Long): Modifier {
        // The Long is read as the raw ULong value inside Color, and the corner radius is sdp(i) in
        // Dp.
        return modifier.background(Color(l.toULong()), RoundedCornerShape(Dp(sdp(i, composer))))
    }

    /**
     * The replace group opened with key i is closed again with end(z) before returning, so the sdp
     * call is always inside the group.
     */
    fun sdpInGroup(composer: ComposerImpl, i: Int, i1: Int, composer1: ComposerImpl, z: Boolean): Float {
        composer.startReplaceGroup(i)
        val sdp = sdp(i1, composer1)
        composer.end(z)
        return sdp
    }

    fun joinFourStrings(
        stringBuilder: StringBuilder,
        s: String,
        s1: String,
        s2: String,
        s3: String,
    ): String {
        // Appends to the caller's builder in argument order and returns all of its text, earlier
        // content included.
        stringBuilder.append(s)
        stringBuilder.append(s1)
        stringBuilder.append(s2)
        stringBuilder.append(s3)
        return stringBuilder.toString()
    }

    fun addSpacer(i: Int, composer: ComposerImpl, companion: Modifier.Companion, composer1: ComposerImpl) {
        // Spacer gets composer1, while the height comes from sdp evaluated on composer.
        Spacer(
            composer1,
            companion.height(Dp(sdp(i, composer))),
        )
    }

    fun appendDecimals(
        s: String,
        s1: String,
        stringBuilder: StringBuilder,
        bigDecimal: BigDecimal,
        bigDecimal1: BigDecimal,
    ) {
        // Writes bigDecimal, s, bigDecimal1, s1 in that order. For example, 2, " x ", 3, "" gives
        // "2 x 3". Nothing is returned, so the caller reads the builder.
        stringBuilder.append(bigDecimal)
        stringBuilder.append(s)
        stringBuilder.append(bigDecimal1)
        stringBuilder.append(s1)
    }

    /**
     * s is the prefix and the token's text follows it.
     */
    fun appendToken(token: ShopDataScopeToken, s: String): String {
        val stringBuilder = StringBuilder(s)
        stringBuilder.append(token)
        return stringBuilder.toString()
    }

    fun stringResourceInGroup(
        composer: ComposerImpl,
        i: Int,
        i1: Int,
        composer1: ComposerImpl,
        z: Boolean,
    ): String {
        // Opens and closes the group like sdpInGroup, but looks up the string resource i1.
        composer.startReplaceGroup(i)
        val stringResource = Impl23.stringResource(i1, composer1)
        composer.end(z)
        return stringResource
    }

    // Opens a replace group that the caller is expected to close.
    fun scaledSdpInGroup(
        composer: ComposerImpl,
        i: Int,
        f: Float,
        f1: Float,
        composer1: ComposerImpl,
    ): Float {
        composer.startReplaceGroup(i)
        // The two factors are multiplied before sizing: 2f and 1.5f give sdp(3f).
        return sdp(f * f1, composer1)
    }
}
