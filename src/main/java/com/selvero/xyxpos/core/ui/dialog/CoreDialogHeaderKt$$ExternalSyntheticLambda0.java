/*
 * Replays BaseDialogKt.CoreDialogHeader_9fe_gUA with the text, callback, modifier, two flags, four
 * sizes, style, font weight and two colors captured at construction, plus the Composer handed to
 * invoke. The Integer argument of invoke is unboxed and ignored; the masks come from the stored
 * fields.
 */
package com.selvero.xyxpos.core.ui.dialog;

import com.selvero.xyxpos.core.ui.AnchoredGroupPath;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.text.font.FontWeight;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class CoreDialogHeaderKt$$ExternalSyntheticLambda0 implements Function2 {

    // Instance Fields
    public final String text;

    public final Function0 onClick;

    public final Modifier modifier;

    public final boolean flag1;

    public final boolean flag2;

    public final float size1;

    public final float size2;

    public final float size3;

    public final float size4;

    public final int style;

    public final FontWeight fontWeight;

    public final long color1;

    public final long color2;

    public final int changed;

    public final int changed2;

    public final int flags;

    public CoreDialogHeaderKt$$ExternalSyntheticLambda0(String text, Function0 onClick, Modifier modifier, boolean flag1, boolean flag2, float size1, float size2, float size3, float size4, int style, FontWeight fontWeight, long color1, long color2, int changed, int changed2, int flags) {
        this.text = text;
        this.onClick = onClick;
        this.modifier = modifier;
        this.flag1 = flag1;
        this.flag2 = flag2;
        this.size1 = size1;
        this.size2 = size2;
        this.size3 = size3;
        this.size4 = size4;
        this.style = style;
        this.fontWeight = fontWeight;
        this.color1 = color1;
        this.color2 = color2;
        this.changed = changed;
        this.changed2 = changed2;
        this.flags = flags;
    }

    // Overrides
    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Integer) obj2).intValue();
        // The first mask gets bit 0 set before updateChangedFlags, while the second goes through
        // updateChangedFlags with its bits as stored.
        int changedFlags = AnchoredGroupPath.updateChangedFlags(this.changed | 1);
        int changedFlags2 = AnchoredGroupPath.updateChangedFlags(this.changed2);
        // The stored flags value is passed as is as the last argument, and the composer sits
        // between the colors and the masks to match the callee's parameter order.
        BaseDialogKt.CoreDialogHeader_9fe_gUA(this.text, this.onClick, this.modifier, this.flag1, this.flag2, this.size1, this.size2, this.size3, this.size4, this.style, this.fontWeight, this.color1, this.color2, composer, changedFlags, changedFlags2, this.flags);
        return Unit.INSTANCE;
    }
}
