/*
 * Captures the full argument set of an action-button text call and replays it into
 * _Util.CoreActionButtonText_KZUGpVw when invoked with a Composer, returning Unit. Stored fields
 * are passed in constructor order, with the Composer and the adjusted flags inserted before mask.
 */
package com.selvero.xyxpos.core.ui.text;

import com.selvero.xyxpos.core.ui.AnchoredGroupPath;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontWeight;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import okio._Util;

public final class CoreActionButtonTextComposable implements Function2 {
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
     * Flags recorded when the lambda was created; invoke sets bit 0 on them before each replay.
     */
    public final int changedFlags;
    /**
     * Forwarded unchanged as the final argument, unlike changedFlags.
     */
    public final int mask;
    public final boolean flag;

    public CoreActionButtonTextComposable(String text, Modifier modifier, long valueA, long valueB, long valueC, FontWeight fontWeight, int firstInt, int secondInt, boolean flag, TextStyle textStyle, int changedFlags, int mask) {
        this.text = text;
        this.modifier = modifier;
        this.valueA = valueA;
        this.valueB = valueB;
        this.valueC = valueC;
        this.fontWeight = fontWeight;
        this.firstInt = firstInt;
        this.secondInt = secondInt;
        this.flag = flag;
        this.style = textStyle;
        this.changedFlags = changedFlags;
        this.mask = mask;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        Composer composerImpl = (Composer)composer;
        // OR-ing with 1 sets the lowest bit, so a stored value of 6 becomes 7 while 7 stays 7; the
        // result then goes through updateChangedFlags.
        int updatedFlags = AnchoredGroupPath.updateChangedFlags(this.changedFlags | 1);
        String text = this.text;
        Modifier modifier = this.modifier;
        long valueA = this.valueA;
        long valueB = this.valueB;
        long valueC = this.valueC;
        FontWeight fontWeight = this.fontWeight;
        int firstInt = this.firstInt;
        int secondInt = this.secondInt;
        boolean flag = this.flag;
        TextStyle textStyle = this.style;
        int mask = this.mask;
        // The three longs share a type, so passing them in a different order would still compile.
        _Util.CoreActionButtonText_KZUGpVw(text, modifier, valueA, valueB, valueC, fontWeight, firstInt, secondInt, flag, textStyle, composerImpl, updatedFlags, mask);
        return Unit.INSTANCE;
    }
}
