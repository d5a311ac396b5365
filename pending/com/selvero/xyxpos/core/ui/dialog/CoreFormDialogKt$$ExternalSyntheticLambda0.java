/*
 * Draws a form dialog through BaseDialogKt.BaseDialog unless the composer skips. It caps the
 * width, builds a BaseDialogConfig with a white color background and the captured flag, and passes
 * on the captured dismiss callback and content.
 */
package com.selvero.xyxpos.core.ui.dialog;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.ui.graphics.Color;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class CoreFormDialogKt$$ExternalSyntheticLambda0 implements Function2 {

    // Instance Fields
    public final Function0 onDismiss;

    public final boolean limitWidth;

    public final float width;

    public final boolean flag;

    public final ComposableLambdaImpl content;

    public CoreFormDialogKt$$ExternalSyntheticLambda0(Function0 onDismiss, boolean limitWidth, float width, boolean flag, ComposableLambdaImpl content) {
        this.onDismiss = onDismiss;
        this.limitWidth = limitWidth;
        this.width = width;
        this.flag = flag;
        this.content = content;
    }

    // Overrides
    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int changed = (Integer) obj2;
        // Runs when the low two bits of the mask differ from 2 or when the composer is not
        // skipping; for example, changed 3 gives 3 != 2 and always runs, while changed 2 leaves
        // the choice to the composer.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            // With limitWidth set, widths above 700 become 700: 900 gives 700 and 650 stays 650.
            // Without limitWidth, 900 stays 900.
            float dialogWidth = this.limitWidth && this.width > 700.0f ? 700.0f : this.width;
            DialogBackground$ColorBackground colorBackground = new DialogBackground$ColorBackground(Color.White);
            BaseDialogConfig baseDialogConfig = new BaseDialogConfig(0L, this.flag, false, false, Float.valueOf(dialogWidth), null, 0.0f, 0.0f, 16.0f, colorBackground, 5051);
            BaseDialogKt.BaseDialog(this.onDismiss, null, baseDialogConfig, this.content, composer, 0, 2);
        } else {
            // Skipping keeps this group's previous output in place.
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
