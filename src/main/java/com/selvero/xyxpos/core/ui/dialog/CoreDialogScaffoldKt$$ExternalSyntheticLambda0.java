/*
 * Replays BaseDialogKt.CoreDialogScaffold_tVZ2J_g with every captured argument, plus the Composer
 * given to invoke. Those arguments run from the title and dismiss callback through three flags,
 * five sizes, style, font weight, color and two content lambdas. The Integer passed to invoke is
 * ignored in favor of the stored masks.
 */
package com.selvero.xyxpos.core.ui.dialog;

import com.selvero.xyxpos.core.ui.AnchoredGroupPath;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.text.font.FontWeight;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class CoreDialogScaffoldKt$$ExternalSyntheticLambda0 implements Function2 {

    // Instance Fields
    public final String title;

    public final Function0 onDismiss;

    public final Modifier modifier;

    public final boolean flag1;

    public final boolean flag2;

    public final boolean flag3;

    public final float size1;

    public final float size2;

    public final float size3;

    public final float size4;

    public final float size5;

    public final int style;

    public final FontWeight fontWeight;

    public final long color;

    public final Function2 content;

    /**
     * Stored as a ComposableLambdaImpl but handed to the callee as a Function3, so the cast in
     * invoke relies on the object also implementing that interface.
     */
    public final ComposableLambdaImpl composableContent;

    public final int changed;

    public final int changed2;

    public final int flags;

    public CoreDialogScaffoldKt$$ExternalSyntheticLambda0(String title, Function0 onDismiss, Modifier modifier, boolean flag1, boolean flag2, boolean flag3, float size1, float size2, float size3, float size4, float size5, int style, FontWeight fontWeight, long color, Function2 content, ComposableLambdaImpl composableContent, int changed, int changed2, int flags) {
        this.title = title;
        this.onDismiss = onDismiss;
        this.modifier = modifier;
        this.flag1 = flag1;
        this.flag2 = flag2;
        this.flag3 = flag3;
        this.size1 = size1;
        this.size2 = size2;
        this.size3 = size3;
        this.size4 = size4;
        this.size5 = size5;
        this.style = style;
        this.fontWeight = fontWeight;
        this.color = color;
        this.content = content;
        this.composableContent = composableContent;
        this.changed = changed;
        this.changed2 = changed2;
        this.flags = flags;
    }

    // Overrides
    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Integer) obj2).intValue();
        // Only the first mask gets bit 0 set; the second only passes through updateChangedFlags,
        // and flags goes on unchanged.
        int changedFlags = AnchoredGroupPath.updateChangedFlags(this.changed | 1);
        int changedFlags2 = AnchoredGroupPath.updateChangedFlags(this.changed2);
        // The content arrives in two shapes, content as a Function2 and composableContent as a
        // Function3 that takes one more argument.
        BaseDialogKt.CoreDialogScaffold_tVZ2J_g(this.title, this.onDismiss, this.modifier, this.flag1, this.flag2, this.flag3, this.size1, this.size2, this.size3, this.size4, this.size5, this.style, this.fontWeight, this.color, this.content, (kotlin.jvm.functions.Function3) this.composableContent, composer, changedFlags, changedFlags2, this.flags);
        return Unit.INSTANCE;
    }
}
