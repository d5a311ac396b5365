/*
 * Captures a selection text call's arguments and replays them into
 * HexFormatKt.CoreEqualWidthSelectionText_T45lG20 when invoked with a Composer, returning Unit. It
 * follows the same pattern as the action-button text replay but carries no boolean, so the
 * Composer comes right after the TextStyle.
 */
package com.selvero.xyxpos.core.ui.selection;

import com.selvero.xyxpos.core.ui.AnchoredGroupPath;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontWeight;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import com.selvero.xyxpos.core.ui.authorization.HexFormatKt;

public final class CoreEqualWidthSelectionTextComposable implements Function2 {
    public final Modifier modifier;
    public final String text;
    public final long valueA;
    public final long valueB;
    public final TextStyle style;
    public final long valueC;
    public final int firstInt;
    public final int secondInt;
    public final FontWeight fontWeight;
    /**
     * Creation-time flags; invoke uses only a copy with bit 0 set, recomputed on every call.
     */
    public final int changedFlags;
    /**
     * Passed through untouched as the last argument.
     */
    public final int mask;

    public CoreEqualWidthSelectionTextComposable(String text, Modifier modifier, long valueA, long valueB, long valueC, FontWeight fontWeight, int firstInt, int secondInt, TextStyle textStyle, int changedFlags, int mask) {
        this.text = text;
        this.modifier = modifier;
        this.valueA = valueA;
        this.valueB = valueB;
        this.valueC = valueC;
        this.fontWeight = fontWeight;
        this.firstInt = firstInt;
        this.secondInt = secondInt;
        this.style = textStyle;
        this.changedFlags = changedFlags;
        this.mask = mask;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        Composer composerImpl = (Composer)composer;
        // Setting bit 0 leaves odd values alone and raises even ones by one, so 2 becomes 3 before
        // updateChangedFlags runs.
        int updatedFlags = AnchoredGroupPath.updateChangedFlags(this.changedFlags | 1);
        String text = this.text;
        Modifier modifier = this.modifier;
        long valueA = this.valueA;
        long valueB = this.valueB;
        long valueC = this.valueC;
        FontWeight fontWeight = this.fontWeight;
        int firstInt = this.firstInt;
        int secondInt = this.secondInt;
        TextStyle textStyle = this.style;
        int mask = this.mask;
        // Argument order must match the target's parameter order exactly, since the three longs
        // share a type and a swap would compile without error.
        HexFormatKt.CoreEqualWidthSelectionText_T45lG20(text, modifier, valueA, valueB, valueC, fontWeight, firstInt, secondInt, textStyle, composerImpl, updatedFlags, mask);
        return Unit.INSTANCE;
    }
}
